package com.lanvebex.delviewerservices.common;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class contains methods for filtering an assembly from a selected Build
 */
public class DelWebConfigService {
	private static final XLogger LOGGER = XLoggerFactory.getXLogger(DelWebConfigService.class);


	/**
	   *  Return the Filter Spec for the selected Build.
	   * @param context
	   * @param SelectedBuildId Build PhysicalId
	   * @throws Exception
	   * @return JSON String containing the filterXML and the model valueItem (physicalID), labelItem and name
	   */
	public static String getFilterSpecFromBuild(Context context , String SelectedBuildId) throws Exception {
		// Stays empty unless a complete model and unit are found for the build.
		Map<String, Object> filterSpecMap = new HashMap<String, Object>();	
			try {
				LOGGER.debug("------BuildConfigBinary---------");	
				StringBuilder physicalidModel=new StringBuilder();
				StringBuilder modelName= new StringBuilder();
				StringBuilder modelBuildUnitNumber= new StringBuilder();
				RetrieveInfoModelFromBuild(context,SelectedBuildId,modelBuildUnitNumber,physicalidModel,modelName);
				String valueItem = physicalidModel.toString();
				String ModelName = modelName.toString();
				String modelBuildUnit = modelBuildUnitNumber.toString();
				String filterXML="";
				// When the build has no linked model or no unit number, the maps stay empty and
				// the method returns the JSON "{}" instead of failing.
				if((null != valueItem && !valueItem.isEmpty()) && null != ModelName && !ModelName.isEmpty() && (null != modelBuildUnit && !modelBuildUnit.isEmpty()) ) {
					Map<String, Object> filterContextMap = new HashMap<String, Object>();	
					Map<String, Object> structuredContextMap = new HashMap<String, Object>();	
					filterXML=GetXmlConfigFileFromBuild(ModelName, modelBuildUnit );
					structuredContextMap.put("valueItem", valueItem);
					// The label and name are one-element arrays, so they serialize as JSON arrays
					// while the value item stays a plain string.
					structuredContextMap.put("labelItem", new String[] { ModelName });
					structuredContextMap.put("name", new String[] { ModelName });
					filterContextMap.put("model", structuredContextMap);
					filterSpecMap.put("filterXML", filterXML);
					filterSpecMap.put("context", filterContextMap);
				}
			} catch (Exception e) {
				LOGGER.catching(e);
				// The cause is not chained; only its message survives, prefixed with the method
				// name, and each nested method adds its own prefix.
				throw new Exception("getFilterSpecFromBuild " + e.getMessage());
			}
		
		// Serialization happens outside the try block, so a JSON failure is thrown as is, without
		// the method-name prefix.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(filterSpecMap);
	}
	
	
	/**
	 * Return the XML file for filtering a model by Unit in STRICT mode
	 * @param ModelName model name
	 * @param ModelBuildUnit unit number
	 * @return XML file
	 * @throws Exception
	 */
	private static String GetXmlConfigFileFromBuild(String ModelName,String ModelBuildUnit)throws Exception {
		try {
			LOGGER.debug("------GetXmlConfigFileFromBuild---------");	
			
            // The model name becomes the Unit series name and the build unit number its single
            // value, so only that one unit matches in Strict mode.
            String XML_File = "<?xml version=\"1.0\"?>"
               + "<CfgFilterExpression xmlns=\"urn:com:lanvebex:config\" "
               + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
               + "xsi:schemaLocation=\"urn:com:lanvebex:config CfgFilterExpression.xsd\">"
               + "<FilterSelection SelectionMode=\"Strict\">"                 
               + "<Series Type=\"Unit\" Name=\""+ escapeXmlAttribute(ModelName) +"\">"
               + "<SingleValue Value=\""+ escapeXmlAttribute(ModelBuildUnit) +"\"/>"
               + "</Series>"      
               + "</FilterSelection>"
               + "</CfgFilterExpression>";
            
            return XML_File;
        } catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("GetXmlConfigFileFromBuild " + e.getMessage());
		}
    }

	/**
	 * Escape the characters that are special inside an XML attribute value
	 */
	private static String escapeXmlAttribute(String value) {
		// A null value is passed through, so the concatenation in the caller would print the text
		// "null" inside the attribute.
		if (value == null) {
			return null;
		}
		// The ampersand must be replaced first; otherwise the ampersands introduced by the later
		// entities would be escaped a second time.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	/**
	 * Retrieve the information about the model and its unit number
	 * @param context
	 * @param searchSelectedId physical ID of the Search selected
	 * @param modelBuildunitNumber receives the build unit number
	 * @param physicalIdModel receives the physical id of the Model
	 * @param namemodel receives the model name
	 * @throws Exception
	 */
	private static void RetrieveInfoModelFromBuild(Context context, String searchSelectedId, StringBuilder modelBuildunitNumber,StringBuilder physicalIdModel, StringBuilder namemodel)
			throws Exception {
		try {
			LOGGER.debug("------RetrieveInfoModelFromBuild---------");
			// A null or empty id skips the lookup entirely, leaving the builders empty.
			if (null != searchSelectedId && !searchSelectedId.isEmpty()) {
				StringList selects = new StringList();
				selects.add("relationship[Model Build].from.physicalid");
				selects.add("relationship[Model Build].from.name");
				selects.add("attribute[Build Unit Number]");
				String modelPhysicalID = null;
				String modelName=null;
				String modelBuildUnitNumber = null;
				MapList modelList = DomainObject.getInfo(context, new String[] {searchSelectedId}, selects);

				
				// If the lookup returns several rows, each pass overwrites the three values, so
				// only the last row's model, name and unit are kept.
				for (Iterator iterator = modelList.iterator(); iterator.hasNext();) {
					Map modelSet = (Map) iterator.next();
					modelPhysicalID = (String) modelSet.get("relationship[Model Build].from.physicalid");
					modelName=(String)modelSet.get("relationship[Model Build].from.name");
					modelBuildUnitNumber = (String) modelSet.get("attribute[Build Unit Number]");
				}
				
				// Nothing is appended unless all three values were found, so the caller sees three
				// empty builders rather than a partial model.
				if(null != modelBuildUnitNumber && null != modelPhysicalID  && null != modelName  ) {
					modelBuildunitNumber.append(modelBuildUnitNumber);
					physicalIdModel.append(modelPhysicalID);
					namemodel.append(modelName);
				}
			}
		} catch (Exception e) {
			LOGGER.catching(e);
			throw new Exception("RetrieveInfoModelFromBuild " + e.getMessage());
		}
	}

}
