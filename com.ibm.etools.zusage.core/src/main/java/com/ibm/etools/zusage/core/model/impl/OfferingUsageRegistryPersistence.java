/*
 * Saves the offering usage registry to an XML file in the plugin's state location and restores it
 * from there. load parses the file with DOM and, for each offering element, creates an offering
 * through OfferingUsageRegistry and restores its first-use time, last-use time and use count.
 * store builds the whole document as a string from the registry's registered offerings, escaping
 * the text fields, and writes it over the same file. Both methods log failures instead of
 * throwing.
 */
package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.UsagePlugin;
import com.ibm.etools.zusage.core.model.IOffering;
import com.ibm.ftt.common.logging.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OfferingUsageRegistryPersistence {
	/**
	 * Single file name shared by load and store, resolved against the plugin state location each
	 * time.
	 */
	private static final String FILENAME = "offeringRegistry.xml"; //$NON-NLS-1$
	
	private static final String NEWLINE = System.getProperty("line.separator"); //$NON-NLS-1$
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$
	private static final String OFFERINGS_ELEMENT_BEGIN = "<offerings>"; //$NON-NLS-1$
	private static final String OFFERINGS_ELEMENT_END = "</offerings>"; //$NON-NLS-1$
	/**
	 * Placeholders {0} to {5} are filled by NLS.bind in store from an array ordered id, name,
	 * registrationTime, lastUseTime, timesUsed, version, so the array order must match this
	 * template.
	 */
	private static final String OFFERING_ELEMENT = "  <offering id=\"{0}\" name=\"{1}\" registrationTime=\"{2}\" lastUseTime=\"{3}\" timesUsed=\"{4}\" version=\"{5}\"/>"; //$NON-NLS-1$
	
	private static final String OFFERINGS = "offerings"; //$NON-NLS-1$
	private static final String OFFERING = "offering"; //$NON-NLS-1$
	private static final String OFFERING_ID = "id"; //$NON-NLS-1$
	private static final String OFFERING_NAME = "name"; //$NON-NLS-1$
	private static final String OFFERING_VERSION = "version"; //$NON-NLS-1$
	private static final String OFFERING_REGISTRATION_TIME = "registrationTime"; //$NON-NLS-1$
	private static final String OFFERING_LAST_USE_TIME = "lastUseTime"; //$NON-NLS-1$
	private static final String OFFERING_TIMES_USED = "timesUsed"; //$NON-NLS-1$

	/**
	 * Primary method of reading saved offering information from filesystem
	 * and using that information to create IOfferings with proper values set.
	 */
	public static void load() {
		IPath stateLocation = UsagePlugin.getDefault().getStateLocation();
		File file = stateLocation.append(FILENAME).toFile();
				
		// With no saved file nothing is created, and the registry keeps whatever it already holds.
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				InputSource inSource = new InputSource(fis);
				inSource.setEncoding("UTF-8"); //$NON-NLS-1$
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// the registry file never contains a DOCTYPE; rejecting one prevents entity expansion
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
				DocumentBuilder parser = factory.newDocumentBuilder();
				Document doc = parser.parse(inSource);
				Element offeringsElement = doc.getDocumentElement();
				if (offeringsElement != null) {
					if (offeringsElement.getTagName().equals(OFFERINGS)) {
						// getElementsByTagName matches offering elements at any depth below the
						// root, in document order.
						NodeList offeringElements = offeringsElement.getElementsByTagName(OFFERING);
						if (offeringElements != null) {
							for (int i=0; i<offeringElements.getLength(); i++) {
								Element offeringElement = (Element)offeringElements.item(i);
								String offeringPID = offeringElement.getAttribute(OFFERING_ID);
								String offeringName = offeringElement.getAttribute(OFFERING_NAME);
								String registrationTimeStr = offeringElement.getAttribute(OFFERING_REGISTRATION_TIME);
								String lastUseTimeStr = offeringElement.getAttribute(OFFERING_LAST_USE_TIME);
								String timesUsedStr = offeringElement.getAttribute(OFFERING_TIMES_USED);
								String offeringVersion = offeringElement.getAttribute(OFFERING_VERSION);
								if (offeringVersion == null) {
									offeringVersion = ""; //$NON-NLS-1$
								}
								
								if ((offeringPID!=null) && (offeringName!=null)) {
									// The offering is created before its times are parsed, so it
									// stays registered even if the parsing below fails. If the
									// cast fails, the outer catch ends the loop and later entries
									// are not loaded.
									Usable offering = (Usable)OfferingUsageRegistry.createOffering(offeringPID, offeringName, offeringVersion);
									try {
										// Under DOM, a missing attribute comes back as an empty
										// string, so Long.parseLong("") throws, the error is
										// logged, and the offering keeps its default times and
										// count.
										long regTime = Long.parseLong(registrationTimeStr);
										long lastUse = Long.parseLong(lastUseTimeStr);
										// An unreadable timesUsed falls back to 0 without
										// discarding the two times already parsed.
										int timesUsed = 0;
										try {
											timesUsed = Integer.parseInt(timesUsedStr);
										} catch (NumberFormatException e) {
											//do nothing
										}
										
										offering.setTimeOfFirstUse(regTime);
										// Passing false restores the stored time without counting
										// it as a use. On a freshly constructed Usable the last
										// use is 0, so the stored value is applied only if it
										// exceeds the configured gap between usage updates.
										offering.updateLastUse(lastUse,false);
										offering.setTimesUsed(timesUsed);
									} catch (Exception e2) {
										LogUtil.log(Status.ERROR, e2.getMessage(), UsagePlugin.PLUGIN_ID, e2);
									}
								}
							}
						}
					}
				}
				
			} catch (Exception e) {
				// Any parser or I/O failure ends the load here, and offerings created before the
				// failure remain registered.
				LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
				}
			}
		}
	}
	
	/**
	 * Primary method of writing the information in the OfferingUsageRegistry
	 * to the filesystem.
	 */
	public static void store() {
		IPath stateLocation = UsagePlugin.getDefault().getStateLocation();
		File file = stateLocation.append(FILENAME).toFile();
	
		if (file.exists()) {
			// The old file is removed before the new one is written, so an exception while writing
			// leaves either no file or a partial one.
			file.delete();
		}
		
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new FileOutputStream(file),"UTF-8"); //$NON-NLS-1$
			// The document is assembled fully in memory and written in a single call below.
			String contents = HEADER + NEWLINE;
			contents += OFFERINGS_ELEMENT_BEGIN + NEWLINE;
			List<IOffering> offerings = UsagePlugin.getOfferingRegistry().getRegisteredOfferings();
			for (IOffering offering : offerings) {
				// Numbers are turned into text by string concatenation and are not escaped, since
				// digits need no escaping. For example, a product name a&b is written as a&amp;b.
				String[] offeringInfo = {escapeXml(offering.getOfferingID()),escapeXml(offering.getProductName()),""+offering.getTimeOfFirstUse(),""+offering.getTimeOfLastUse(),""+offering.getTimesUsed(),escapeXml(offering.getProductVersion())}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				contents += NLS.bind(OFFERING_ELEMENT,offeringInfo) + NEWLINE;
			}
			contents += OFFERINGS_ELEMENT_END + NEWLINE;

			writer.write(contents);
		} catch (Exception e) {
			LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
		} finally {
			try {
				if (writer != null) {
					// Closing the writer also flushes the buffered contents to the file, and a
					// failure here is only logged.
					writer.close();
				}
			} catch (IOException e) {
				LogUtil.log(Status.ERROR, e.getMessage(), UsagePlugin.PLUGIN_ID, e);
			}
		}
	}
	
	/**
	 * Escapes the characters that would break an XML attribute value.
	 */
	private static String escapeXml(String value) {
		// A null value is returned unchanged, so no escaping is attempted on it.
		if (value == null) {
			return null;
		}
		// & must be replaced first, or the & in the later entities is escaped again: "<" would
		// become "&amp;lt;" instead of "&lt;". Single quotes are left alone because the attributes
		// are double-quoted.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}
}
