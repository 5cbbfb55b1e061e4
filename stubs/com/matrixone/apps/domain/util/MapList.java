// Stand-in for the PLM platform: the rows of an object look-up, one Map each.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.Map;

public class MapList extends ArrayList<Map> {
}
