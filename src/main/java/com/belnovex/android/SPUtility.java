/*
 * Keeps app settings in the default shared preferences, and copies device registration data
 * (index, token, model, OS name, OS release) into one XML file in a hidden folder on external
 * storage. The file is laid out as belnovex / package name / APP with a key attribute. A single
 * instance from getInstance holds the preferences and the XML File. setNode, deleteNode and
 * getFileValue each parse the whole file through readFile into a DOM, change or search it, and
 * write it back through updateFile. Static helpers reformat dates, unescape text, and report the
 * time zone offset and the numeric country code.
 */
package com.belnovex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stores settings in the shared preferences and in an XML file on external storage.
 */
public class SPUtility {
	/**
	 * Shared instance that getInstance creates on its first call; it stays null until then.
	 */
	private static SPUtility mUtility = null;
	private SharedPreferences preference;
	private static final String strDicName = "/.BelnoVex/";
	private static final String strFileName = "belnoVex.xml";
	/**
	 * Computed once when the class loads, from the external storage root; it ends with a slash, so
	 * strFilePath is simply this folder plus the file name.
	 */
	private static final String strDicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + strDicName;
	private static final String strFilePath = strDicPath + strFileName;
	/**
	 * Set by createDirectory or getXmlFile; readFile parses this field, so one of them must run
	 * first, or readFile returns null and deleteNode and getFileValue find nothing.
	 */
	private File xmlFile;

	/**
	 * Only the context of the first call is used; later contexts are ignored because the instance
	 * is already built.
	 */
	protected static SPUtility getInstance(Context c) {

		if (mUtility == null) {
			mUtility = new SPUtility(c);
		}
		return mUtility;
	}

	/**
	 * Parses date with oriFormat, then prints the result with parseFormat, both in the default
	 * locale; for example "14:05" from "HH:mm" to "hh:mm a" gives "02:05 PM" under an English
	 * locale. If parsing fails, the empty string is returned.
	 */
	protected static String changeDateFormat(String oriFormat, String parseFormat, String date) {
		String formatted = "";

		try {
			SimpleDateFormat format = new SimpleDateFormat(oriFormat);
			Date mDate = format.parse(date);
			SimpleDateFormat format1 = new SimpleDateFormat(parseFormat);
			formatted = format1.format(mDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return formatted;

	}

	/**
	 * Undoes three escape tags in order: "a<br>b<quat>" becomes "a", a newline, "b" and a double
	 * quote. A null origin throws a NullPointerException.
	 */
	protected static String convertText(String origin) {

		String result = origin;
		result = result.replace("<br>", "\n").replace("<bs>", "\\").replace("<quat>", "\"");

		return result;
	}

	/**
	 * getOffset includes daylight saving in effect at the current instant; for example UTC+9 gives
	 * 32400000 ms, divided by 60000, which is 540, and UTC-3:30 gives -210.
	 */
	protected static int getTimeZoneOffset() {
		Calendar cal;
		TimeZone tz;
		tz = TimeZone.getDefault();
		cal = GregorianCalendar.getInstance(tz);

		// offset from UTC in minutes
		int offsetInMin = tz.getOffset(cal.getTimeInMillis()) / 60000;
		return offsetInMin;

	}

	/**
	 * Looks up the default locale's country in the BelnoVexCountryCode table, comparing it with
	 * cd_2 for two-letter codes and with cd_3 for three-letter codes. It returns cd_num, or -1
	 * when nothing matches or the code is neither length.
	 */
	protected static int getCountryCode() {
		int countryCode = -1;
		try {
			String country = Locale.getDefault().getCountry();

			JSONArray jsonCountry = BelnoVexCountryCode.getCountryCode();

			if (country.trim().length() == 2) {
				// The loop does not stop at a match, so if several entries match, the last one's
				// number wins; a matched entry without cd_num yields 0 through optInt.
				for (int i = 0; i < jsonCountry.length(); i++) {
					JSONObject obj = (JSONObject) jsonCountry.get(i);
					String nameCode = obj.optString("cd_2");
					if (country.trim().equals(nameCode)) {
						countryCode = obj.optInt("cd_num");
					}
				}
			} else if (country.trim().length() == 3) {
				for (int i = 0; i < jsonCountry.length(); i++) {
					JSONObject obj = (JSONObject) jsonCountry.get(i);
					String nameCode = obj.optString("cd_3");
					if (country.trim().equals(nameCode)) {
						countryCode = obj.optInt("cd_num");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return countryCode;
	}

	private SPUtility(Context context) {
		preference = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Saves an Integer or Boolean value as such; any other value is stored as a String.
	 *
	 * @param key
	 *            preference key
	 * @param value
	 *            value to store
	 */
	protected final void saveApplicationPreference(String key, Object value) {
		// Blank keys and null values are dropped without storing anything.
		if (key == null || key.trim().equals("")) {
			return;
		}
		if (value == null) {
			return;
		}

		// A Long, Float or any other type is stored as its String.valueOf text, so read it back
		// with the String getter.
		if (value instanceof Integer) {
			// Each branch opens its own editor and commits synchronously, so the value is on disk
			// when the method returns.
			preference.edit().putInt(key, (Integer) value).commit();
		} else if (value instanceof Boolean) {
			preference.edit().putBoolean(key, (Boolean) value).commit();
		} else {
			preference.edit().putString(key, String.valueOf(value)).commit();
		}

	}

	/**
	 * @param key
	 *            preference key
	 * @return the stored String, or an empty string if the key is missing
	 */
	protected final String getApplicationPreference(String key) {

		return preference.getString(key, "");
	}

	protected final long getApplicationPreference(String key, long defValue) {

		return preference.getLong(key, defValue);
	}

	protected final boolean getApplicationPreference(String key, boolean defValue) {

		return preference.getBoolean(key, defValue);
	}

	protected final int getApplicationPreference(String key, int defValue) {

		return preference.getInt(key, defValue);
	}

	protected final boolean applicationPreferenceContains(String key) {

		return preference.contains(key);
	}

	protected final void removeApplicationPreference(String key) {

		preference.edit().remove(key).commit();
		// Logs whether the key is still present after the commit, which should print false.
		GCMConstants.showLog("saving pref " + preference.contains(key));
	}

	/**
	 * @param context
	 * @return the package name, or "null" if there is none
	 */
	protected String getPackageName(Context context) {
		String strPackage = context.getPackageName();
		if (strPackage == null) {
			strPackage = "null";
		}
		return strPackage;
	}

	/**
	 * @return the device model name
	 */
	protected String getDeviceModel() {
		String strModel;
		strModel = Build.MODEL;
		return strModel;
	}

	/**
	 * @return the code name of the Android version
	 */
	protected String getSdkVer() {
		// Gives a code name for SDK_INT through getVersionName, not the release number that
		// getVerRelease returns.
		String strSDK_VER = getVersionName(Build.VERSION.SDK_INT);
		return strSDK_VER;
	}

	protected String getVerRelease() {
		String strVerRelease = Build.VERSION.RELEASE;
		return strVerRelease;
	}

	/**
	 * Only API levels 14 through 23 have names here; any other level, such as 24 or 13, maps to
	 * "unknown".
	 */
	private String getVersionName(int sdk_int) {
		String strOS;
		switch (sdk_int) {
		case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH:
			strOS = "ICE_CREAM_SANDWICH";
			break;
		case android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			strOS = "ICE_CREAM_SANDWICH_MR1";
			break;
		case android.os.Build.VERSION_CODES.JELLY_BEAN:
			strOS = "JELLY_BEAN";
			break;
		case android.os.Build.VERSION_CODES.JELLY_BEAN_MR1:
			strOS = "JELLY_BEAN_MR1";
			break;
		case android.os.Build.VERSION_CODES.JELLY_BEAN_MR2:
			strOS = "JELLY_BEAN_MR2";
			break;
		case android.os.Build.VERSION_CODES.KITKAT:
			strOS = "KITKAT";
			break;
		case android.os.Build.VERSION_CODES.LOLLIPOP:
			strOS = "LOLLIPOP";
			break;
		case android.os.Build.VERSION_CODES.LOLLIPOP_MR1:
			strOS = "LOLLIPOP_MR1";
			break;
		case android.os.Build.VERSION_CODES.M:
			strOS = "M";
			break;
		default:
			strOS = "unknown";
		}
		return strOS;
	}

	/**
	 * Creates the directory of the XML file.
	 */
	protected void createDirectory(Context mContext) {

		// mkdir creates only the last folder, so the external storage root must already exist; its
		// result is not checked.
		File mDir = new File(strDicPath);
		if (!mDir.exists()) {
			mDir.mkdir();
		}
		// Recorded here so that readFile and deleteNode can reach the file afterwards.
		xmlFile = new File(strFilePath);

	}

	protected File getXmlFile() {

		if (xmlFile == null) {
			xmlFile = new File(strFilePath);
		}
		return xmlFile;
	}

	/**
	 * Writes IDX, TOKEN, model and OS values of the app key into the XML file.
	 * 
	 * @param context
	 * @param appKey
	 *            app key
	 * @param idx
	 *            device index
	 * @param token
	 *            push token
	 */
	protected void setNode(Context context, String appKey, String idx, String token) {

		// Handles three cases: no file yet (build it from scratch), a package node that exists
		// (update or add an APP), and no package node (add one under the root).
		try {
			String strPK, strIDX, strTOKEN, strAPPKEY, strMODEL, strOS, strVerRelease;

			strPK = getPackageName(context);
			strIDX = idx;
			strTOKEN = token;
			strAPPKEY = appKey;
			strMODEL = getDeviceModel();
			strOS = getSdkVer();
			strVerRelease = getVerRelease();
			File file = getXmlFile();

			if (!file.isFile()) {
				// no file yet: create it as belnovex / package name / APP
				file.createNewFile();
				// The stream is opened before serializing; the XML is built in a StringWriter and
				// written as bytes in one go.
				FileOutputStream mFile = new FileOutputStream(file);
				XmlSerializer mSerializer = Xml.newSerializer();
				StringWriter writer = new StringWriter();
				mSerializer.setOutput(writer);
				// Declares the document standalone and turns on indented output through the XML
				// pull feature flag.
				mSerializer.startDocument(null, Boolean.valueOf(true));
				mSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				mSerializer.startTag(null, "belnovex");
				// The package name itself becomes an element name, so it must be a valid XML name,
				// as dotted package names are.
				mSerializer.startTag(null, strPK);
				mSerializer.startTag(null, "APP");
				mSerializer.attribute("", "key", strAPPKEY);
				mSerializer.startTag(null, "IDX");
				mSerializer.text(strIDX);
				mSerializer.endTag(null, "IDX");
				mSerializer.startTag(null, "TOKEN");
				mSerializer.text(strTOKEN);
				mSerializer.endTag(null, "TOKEN");
				mSerializer.startTag(null, "MODEL");
				mSerializer.text(strMODEL);
				mSerializer.endTag(null, "MODEL");
				mSerializer.startTag(null, "OS");
				mSerializer.text(strOS);
				mSerializer.endTag(null, "OS");
				mSerializer.startTag(null, "SDK");
				mSerializer.text(strVerRelease);
				mSerializer.endTag(null, "SDK");
				mSerializer.endTag(null, "APP");
				mSerializer.endTag(null, strPK);
				mSerializer.endTag(null, "belnovex");
				mSerializer.endDocument();
				mSerializer.flush();
				String dataWrite = writer.toString();
				mFile.write(dataWrite.getBytes());
				mFile.close();

			} else {
				Node nodes;
				NodeList list;

				// readFile returns null for an empty file; the next call then throws a
				// NullPointerException, which the outer catch handles, so nothing is written.
				Document document = readFile();

				// Only the first element named after the package is looked at.
				nodes = document.getElementsByTagName(strPK).item(0);
				if (nodes != null && strPK.equals(nodes.getNodeName())) {

					list = nodes.getChildNodes();
					// Child lists include whitespace text nodes, so an element with only
					// indentation still counts as non-empty here.
					if (list.getLength() != 0) {

						// update the existing APP node of this app key
						for (int i = 0; i < list.getLength(); i++) {

							Node node = list.item(i);

							// For text nodes the name is "#text", so the && stops before
							// getAttributes is reached; an APP without a key attribute throws and
							// is caught below.
							if (node.getNodeName().equals("APP")
									&& strAPPKEY.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
								NodeList depth_3 = node.getChildNodes();
								for (int j = 0; j < depth_3.getLength(); j++) {
									Node node_3 = depth_3.item(j);
									if (!node.getAttributes().getNamedItem("key").getNodeValue().equals(appKey)) {
										break;
									}
									if ("IDX".equals(node_3.getNodeName())) {
										node_3.setTextContent(strIDX);
									} else if ("TOKEN".equals(node_3.getNodeName())) {
										node_3.setTextContent(strTOKEN);
									} else if ("MODEL".equals(node_3.getNodeName())) {
										node_3.setTextContent(strMODEL);
									} else if ("OS".equals(node_3.getNodeName())) {
										node_3.setTextContent(strOS);
									} else if ("SDK".equals(node_3.getNodeName())) {
										node_3.setTextContent(strVerRelease);
									}
								}

								// Writing and returning here keeps a second APP for the same key
								// from being appended below.
								updateFile(document, file);
								return;
							}
						}
						// No APP carries this key, so a full APP element is built and appended to
						// the first package element.
						Element root = document.getDocumentElement();
						Element appElement;
						Element idxElement, tokenElement, modelElement, osElement, sdkElement;
						NodeList newNodeList = root.getElementsByTagName(strPK);
						appElement = document.createElement("APP");
						appElement.setAttribute("key", strAPPKEY);
						idxElement = document.createElement("IDX");
						idxElement.appendChild(document.createTextNode(strIDX));
						tokenElement = document.createElement("TOKEN");
						tokenElement.appendChild(document.createTextNode(strTOKEN));
						modelElement = document.createElement("MODEL");
						modelElement.appendChild(document.createTextNode(strMODEL));
						osElement = document.createElement("OS");
						osElement.appendChild(document.createTextNode(strOS));
						sdkElement = document.createElement("SDK");
						sdkElement.appendChild(document.createTextNode(strVerRelease));

						appElement.appendChild(idxElement);
						appElement.appendChild(tokenElement);
						appElement.appendChild(modelElement);
						appElement.appendChild(osElement);
						appElement.appendChild(sdkElement);
						newNodeList.item(0).appendChild(appElement);

						updateFile(document, file);

					} else {
						// The package element has no children at all, so the same APP element is
						// built and added as its first child.
						Element root = document.getDocumentElement();
						Element appElement;
						Element idxElement, tokenElement, modelElement, osElement, sdkElement;
						NodeList newNodeList = root.getElementsByTagName(strPK);
						appElement = document.createElement("APP");
						appElement.setAttribute("key", strAPPKEY);
						idxElement = document.createElement("IDX");
						idxElement.appendChild(document.createTextNode(strIDX));
						tokenElement = document.createElement("TOKEN");
						tokenElement.appendChild(document.createTextNode(strTOKEN));
						modelElement = document.createElement("MODEL");
						modelElement.appendChild(document.createTextNode(strMODEL));
						osElement = document.createElement("OS");
						osElement.appendChild(document.createTextNode(strOS));
						sdkElement = document.createElement("SDK");
						sdkElement.appendChild(document.createTextNode(strVerRelease));

						appElement.appendChild(idxElement);
						appElement.appendChild(tokenElement);
						appElement.appendChild(modelElement);
						appElement.appendChild(osElement);
						appElement.appendChild(sdkElement);
						newNodeList.item(0).appendChild(appElement);

						updateFile(document, file);
					}

				} else {
					// no node for this package yet: add package and APP nodes
					Element root = document.getDocumentElement();
					Element pkElement;
					Element appElement;
					Element idxElement, tokenElement, modelElement, osElement, sdkElement;

					// The new package element goes directly under the root, next to any other
					// packages' elements.
					pkElement = document.createElement(strPK);
					appElement = document.createElement("APP");
					appElement.setAttribute("key", strAPPKEY);
					idxElement = document.createElement("IDX");
					idxElement.appendChild(document.createTextNode(strIDX));
					tokenElement = document.createElement("TOKEN");
					tokenElement.appendChild(document.createTextNode(strTOKEN));
					modelElement = document.createElement("MODEL");
					modelElement.appendChild(document.createTextNode(strMODEL));
					osElement = document.createElement("OS");
					osElement.appendChild(document.createTextNode(strOS));
					sdkElement = document.createElement("SDK");
					sdkElement.appendChild(document.createTextNode(strVerRelease));

					appElement.appendChild(idxElement);
					appElement.appendChild(tokenElement);
					appElement.appendChild(modelElement);
					appElement.appendChild(osElement);
					appElement.appendChild(sdkElement);
					pkElement.appendChild(appElement);
					root.appendChild(pkElement);

					updateFile(document, xmlFile);
				}

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first APP under this package whose key attribute equals appKey and rewrites the
	 * file; if nothing matches, the file is untouched.
	 */
	protected void deleteNode(Context context, String appKey) {
		String strPackName = getPackageName(context);
		Document doc = readFile();
		if (doc == null) {
			return;
		}
		Node nodes;
		NodeList list;
		try {
			nodes = doc.getElementsByTagName(strPackName).item(0);
			if (nodes != null && strPackName.equals(nodes.getNodeName())) {

				list = nodes.getChildNodes();
				for (int j = 0; j < list.getLength(); j++) {
					Node node = list.item(j);
					if ("APP".equals(node.getNodeName())) {
						// Only element nodes have attributes; this skips any node that returns
						// none.
						if (node.getAttributes() == null) {
							continue;
						}
						// An APP without a key attribute throws a NullPointerException here, which
						// is caught, so the removal stops there.
						if (appKey.equals(node.getAttributes().getNamedItem("key").getNodeValue())) 
						{
							// After removing the child, the loop is left at once, because the
							// child list has changed under it.
							node.getParentNode().removeChild(node);
							updateFile(doc, xmlFile);
							return;
						}
					}
				}
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Parses the XML file.
	 * 
	 * @return the document, or null if the file is empty or cannot be read
	 */
	protected Document readFile() {
		// Stays null if the file is missing, empty, unparsable, or the xmlFile field was never
		// set.
		Document document = null;
		try {
			try {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				// the file lies on shared storage, so no DTDs or entities are allowed
				try {
					documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (ParserConfigurationException e) {
					documentBuilderFactory.setExpandEntityReferences(false);
				}
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				// A missing file also reports length 0, so both cases skip parsing instead of
				// throwing.
				if (xmlFile.length() != 0) {
					document = documentBuilder.parse(xmlFile);
				}

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (Throwable e) {
		}
		return document;
	}
/**
 * Writes the document into the given XML file.
 * 
 * @param doc
 * @param xmlFile
 */
	protected void updateFile(Document doc, File xmlFile) {
		// Uses a default Transformer, so the whole file is replaced with the DOM as serialized,
		// without the indentation of the first write.
		try {
			DOMSource source = new DOMSource(doc);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			StreamResult result = new StreamResult(xmlFile);
			transformer.transform(source, result);
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks whether the package node has an APP node with the given key.
	 * 
	 * @param packName
	 * @param appKey
	 * @param xmlFile
	 * @param doc
	 * @return
	 */
	protected boolean checkAppkey(String packName, String appKey, File xmlFile, Document doc) {
		// Searches only the document passed in, returning true at the first APP under packName
		// whose key equals appKey; a null doc throws inside the try and yields false.
		Node nodes;
		NodeList list;
		try {
			nodes = doc.getElementsByTagName(packName).item(0);
			if (nodes != null && packName.equals(nodes.getNodeName())) {

				list = nodes.getChildNodes();
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					if ("APP".equals(node.getNodeName())) {
                        if (node.getAttributes() == null) continue;
                        if(node.getAttributes().getNamedItem("key").getNodeValue().equals(appKey)) return true;
					}
				}
			}

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Reads a value from the XML file, laid out as
	 * belnovex / package name / APP (key attribute) / IDX, TOKEN, ...
	 * 
	 * @param context
	 * @param appKey
	 *            key attribute of the APP node
	 * @param key
	 *            name of the node to read; "PACKAGE" returns the package node name
	 * @param depth
	 *            3 returns the app key itself, 4 the text of the child node named key
	 * @return the value, or an empty string if it is not found
	 */
	protected String getFileValue(Context context, String appKey, String key, int depth) {
		// Parses the file fresh on each call, so values written by setNode show up at once.
		String strPackName = getPackageName(context);
		Document doc = readFile();
		if (doc == null) {
			return "";
		}
		String value = "";
		Node nodes;
		try {
			nodes = doc.getElementsByTagName(strPackName).item(0);
			// "PACKAGE" returns the package element's name, which equals the package name, or ""
			// when there is no such element.
			if (key.equals("PACKAGE")) {
				if (nodes != null) {
					value = nodes.getNodeName();
				}
			} else {

				if (nodes != null && strPackName.equals(nodes.getNodeName())) {

					NodeList list = nodes.getChildNodes();
					for (int j = 0; j < list.getLength(); j++) {
						Node node = list.item(j);
						if ("APP".equals(node.getNodeName())) {

							// Depth 3 only confirms the APP exists, returning appKey itself when
							// some APP has it.
							if (depth == 3) {

								if (node.getAttributes() == null) {
									continue;
								}
								if (appKey.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
									return node.getAttributes().getNamedItem("key").getNodeValue();
								}

							} else {

								// For other depths every APP's children are scanned, but only
								// depth 4 reads a value; any other depth always returns "".
								NodeList nodList4 = node.getChildNodes();
								for (int k = 0; k < nodList4.getLength(); k++) {
									Node node4 = nodList4.item(k);
									if (node4.getTextContent() == null) {
										continue;
									}
									// For example, appKey "a1", key "TOKEN" and depth 4 return the
									// TOKEN text of the APP whose key is "a1".
									if (key.equals(node4.getNodeName())) {
                                        if (depth == 4) {
                                            if (appKey.equals(node.getAttributes().getNamedItem("key").getNodeValue())) {
                                                value = node4.getTextContent();
                                                // This break leaves only the child loop; the outer
                                                // loop goes on over later APP nodes, but only one
                                                // with the same key could overwrite value.
                                                break;
                                            }
										}
									}

								}

							}

						}

					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return value;
	}

}
