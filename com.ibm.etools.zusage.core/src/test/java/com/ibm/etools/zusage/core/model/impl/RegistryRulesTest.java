/*
 * Checks the registry's edge rules one at a time against the running plug-in: how versions are
 * cleaned, what re-registering changes, how null arguments are treated, the update-window
 * arithmetic on a bare Offering, features keyed per offering, and how loading handles bad values
 * and bad files. The test sits in the impl package so it can use createOffering, the Offering
 * constructor and the setters directly. loadFiles uses UsagePluginTest.restart to write both
 * registry files while the plug-in is stopped, so the following start loads exactly the given
 * text.
 */
package com.ibm.etools.zusage.core.model.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.etools.zusage.core.EquinoxRunner;
import com.ibm.etools.zusage.core.UsagePlugin;
import com.ibm.etools.zusage.core.UsagePluginTest;
import com.ibm.etools.zusage.core.model.IFeature;
import com.ibm.etools.zusage.core.model.IFeatureUsageRegistry;
import com.ibm.etools.zusage.core.model.IOffering;
import com.ibm.etools.zusage.core.model.IOfferingUsageRegistry;
import com.ibm.etools.zusage.core.model.IUsable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.FrameworkUtil;

/**
 * The rules that the jobs rest on: offerings, the update window, features and loading.
 */
@RunWith(EquinoxRunner.class)
public class RegistryRulesTest {

	private static void assertUsage(IUsable usable, long first, long last, int timesUsed) {
		// The three values are compared as one list, so a failed assertion shows all of them at
		// once.
		assertEquals(Arrays.asList(first, last, timesUsed), Arrays.asList(usable.getTimeOfFirstUse(), usable.getTimeOfLastUse(), usable.getTimesUsed()));
	}

	/** Restarts the plug-in with the two files holding the given text. */
	private static void loadFiles(String offerings, String features) throws Exception {
		UsagePluginTest.restart(() -> {
			// Writing happens after the stop, so these texts, not what the stop just stored, are
			// what the start reads.
			File folder = Platform.getStateLocation(FrameworkUtil.getBundle(UsagePlugin.class)).toFile();
			try {
				Files.writeString(new File(folder, "offeringRegistry.xml").toPath(), offerings);
				Files.writeString(new File(folder, "featureUsageRegistry.xml").toPath(), features);
			} catch (IOException e) {
				// Runnable.run cannot throw checked exceptions, so the IOException is wrapped.
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void offeringRules() {
		IOfferingUsageRegistry registry = UsagePlugin.getOfferingRegistry();
		// Registration keeps only the plain numeric version: v9.1.2-beta is stored as 9.1.2, and a
		// null version becomes an empty string.
		assertEquals("9.1.2", registry.findOrRegisterOffering("R1", "R1", "v9.1.2-beta").getProductVersion());
		assertEquals("", registry.findOrRegisterOffering("R2", "R2", null).getProductVersion());

		// createOffering puts R3 in the registry, so the calls below update this same object;
		// first use is set to 5 so that a reset shows.
		Offering known = (Offering) OfferingUsageRegistry.createOffering("R3", "R3", "1.0");
		known.setTimeOfFirstUse(5);
		registry.findOrRegisterOffering("R3", "R3", "1.0");
		assertEquals(5, known.getTimeOfFirstUse());
		// The same version keeps first use at 5, but a new version replaces the version and resets
		// first use to a current time, so it ends up greater than 5.
		registry.findOrRegisterOffering("R3", "R3", "2.0");
		assertEquals("2.0", known.getProductVersion());
		assertTrue(known.getTimeOfFirstUse() > 5);

		// A null name registers nothing, so the later lookup also gives null.
		assertNull(registry.findOrRegisterOffering("R4", null, "1.0"));
		assertNull(registry.findOffering("R4"));
		assertEquals("", registry.findOrRegisterOffering("R5", "R5").getProductVersion());

		assertTrue(new Offering(UsagePlugin.ZEXPLORER_OFFERING_ID, "Z", "1").isTrial());
		assertFalse(new Offering("R6", "R6", "1").isTrial());
	}

	@Test
	public void updateLastUseRules() {
		// This offering is outside any registry, so only updateLastUse changes it; the window is
		// 1000 ms.
		Offering usable = new Offering("U1", "U1", "1");
		usable.setTimeBetweenUsageUpdates(1000);
		usable.updateLastUse(5000, true);
		assertUsage(usable, 0, 5000, 1);
		// 6000 is exactly 1000 after 5000, not more, so nothing changes, not even last use; at
		// 6001 last use moves, but the false flag keeps the count at 1.
		usable.updateLastUse(6000, true);
		assertUsage(usable, 0, 5000, 1);
		usable.updateLastUse(6001, false);
		assertUsage(usable, 0, 6001, 1);
	}

	@Test
	public void featureRules() {
		IFeatureUsageRegistry registry = UsagePlugin.getFeatureUsageRegistry();
		IOffering first = OfferingUsageRegistry.createOffering("F1", "F1", "1");
		IOffering second = OfferingUsageRegistry.createOffering("F2", "F2", "1");
		// A null offering or a null name gives null, and the failed "unknown" call leaves the
		// offering with no features.
		assertNull(registry.findOrRegisterFeature(null, "x", "X"));
		assertNull(registry.findOrRegisterFeature(first, "unknown", null));
		assertEquals(0, registry.getRegisteredFeaturesForOffering(first).size());
		// Features are kept per offering, so the same ID under two offerings gives two objects.
		assertNotSame(registry.findOrRegisterFeature(first, "x", "X"), registry.findOrRegisterFeature(second, "x", "X"));
		assertEquals(0, registry.getMostFrequentlyUsedFeatures(0).size());
	}

	@Test
	public void loadingRules() throws Exception {
		// L1 and feature a have a bad timesUsed, L2 and feature b a bad registrationTime, and
		// feature c names the offering L9, which is absent from the offerings file.
		loadFiles("<offerings>"
				+ "<offering id='L1' name='L1' registrationTime='1000' lastUseTime='2000' timesUsed='x' version='1'/>"
				+ "<offering id='L2' name='L2' registrationTime='x' lastUseTime='2000' timesUsed='3' version='1'/>"
				+ "</offerings>",
				"<features>"
				+ "<feature id='a' offering_id='L1' name='A' registrationTime='1000' lastUseTime='2000' timesUsed='x'/>"
				+ "<feature id='b' offering_id='L1' name='B' registrationTime='x' lastUseTime='2000' timesUsed='3'/>"
				+ "<feature id='c' offering_id='L9' name='C' registrationTime='1000' lastUseTime='2000' timesUsed='3'/>"
				+ "</features>");
		IOffering l1 = UsagePlugin.getOfferingRegistry().findOffering("L1");
		// A bad count alone becomes 0 and the times are kept, while a bad registration time zeroes
		// all three values (L2's 2000 and 3 are dropped); both records still load.
		assertUsage(l1, 1000, 2000, 0);
		assertUsage(UsagePlugin.getOfferingRegistry().findOffering("L2"), 0, 0, 0);
		List<IFeature> features = UsagePlugin.getFeatureUsageRegistry().getRegisteredFeaturesForOffering(l1);
		assertEquals(2, features.size());
		// The order of the list is not part of the rule, so it is sorted by ID to put a before b.
		features.sort(Comparator.comparing(IFeature::getFeatureID));
		assertUsage(features.get(0), 1000, 2000, 0);
		assertUsage(features.get(1), 0, 0, 0);
		// A feature whose offering is missing from the offerings file is not loaded.
		for (IFeature feature : UsagePlugin.getFeatureUsageRegistry().getRegisteredFeatures()) {
			assertFalse("L9".equals(feature.getOfferingID()));
		}

		List<IStatus> logged = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> logged.add(status);
		Platform.addLogListener(listener);
		try {
			// The offerings file declares an entity in a DOCTYPE and the features file has an
			// <other> root instead of <features>.
			loadFiles("<!DOCTYPE offerings [<!ENTITY x 'L3'>]><offerings><offering id='&x;' name='L3' version='1'/></offerings>",
					"<other><feature id='d' offering_id='L1' name='D' registrationTime='1000' lastUseTime='2000' timesUsed='3'/></other>");
		} finally {
			Platform.removeLogListener(listener);
		}
		// L3 is not loaded, and an error is logged under the plug-in's ID, while L1 still lists
		// two features afterwards.
		assertNull(UsagePlugin.getOfferingRegistry().findOffering("L3"));
		assertEquals(UsagePlugin.PLUGIN_ID, logged.get(0).getPlugin());
		assertEquals(IStatus.ERROR, logged.get(0).getSeverity());
		assertEquals(2, UsagePlugin.getFeatureUsageRegistry().getRegisteredFeaturesForOffering(l1).size());
	}
}
