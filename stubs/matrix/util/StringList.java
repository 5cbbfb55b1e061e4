// Stand-in for the PLM platform: a list of strings, such as the selects of an object look-up.
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
}
