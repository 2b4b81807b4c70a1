/*
 * Checks the backup agent and the trial counters that BackedupCountersManager keeps in its data
 * file. One test backs counters up to a single entity, deletes the data file as a new install
 * would, restores and reads the file back. The other drives the trial rules: the unit limit, day
 * counting from a session start, counters past the limit, and reloading. Both rely on setUp
 * deleting the data file before initialize, so each test starts with no counters.
 */
package it.brinotor.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavBackupAgentTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Supplies fresh files for the backup state descriptors.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BackedupCountersManager manager;

	@Before
	public void setUp() {
		// The file must be deleted before initialize, because initialize loads whatever counters
		// the file holds.
		new File(NavBackupAgent.DATA_FILE_NAME).delete();
		BackedupCountersManager.initialize(RuntimeEnvironment.getApplication());
		manager = BackedupCountersManager.getInstance();
	}

	/**
	 * Opens a new temporary file as the read/write state descriptor that onBackup and onRestore
	 * take.
	 */
	private ParcelFileDescriptor state(String name) throws Exception {
		return ParcelFileDescriptor.open(tmp.newFile(name), ParcelFileDescriptor.MODE_READ_WRITE);
	}

	@Test
	public void backsUpAndRestoresTheTrialCounters() throws Exception {
		long now = System.currentTimeMillis();
		manager.backupTrialCounter(2, now, now, true, 3, "enm");
		NavBackupAgent agent = BackupAgentController.of(new NavBackupAgent()).create().get();

		BackupDataOutput out = BackupDataOutputFactory.newInstance();
		// The backup writes one entity, keyed nav_data, whose bytes use the same format that
		// readDataFromDataInputStream parses.
		agent.onBackup(state("old"), out, state("new"));
		BackupDataEntity entity = shadowOf(out).getEntities().get(0);
		assertEquals("nav_data", entity.key());
		Vector<BackedupCounter> saved = manager.readDataFromDataInputStream(new DataInputStream(new ByteArrayInputStream(entity.data())));
		assertEquals(3, saved.get(0).getmCounter());

		// a new install has no counters: the restore writes the saved ones back to the data file
		new File(NavBackupAgent.DATA_FILE_NAME).delete();
		BackedupCountersManager.initialize(RuntimeEnvironment.getApplication());
		agent = BackupAgentController.of(new NavBackupAgent()).create().get();
		// The unrelated "other" entity comes first. Only nav_data is restored, which is why
		// exactly one counter comes back.
		agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(BackupDataEntity.create("other", new byte[] { 1 }))
				.addEntity(entity).build(), 1, state("restored"));

		Vector<BackedupCounter> restored;
		// Reads the data file directly, so the check does not depend on counters the manager holds
		// in memory.
		try (DataInputStream in = new DataInputStream(new FileInputStream(NavBackupAgent.DATA_FILE_NAME))) {
			restored = manager.readDataFromDataInputStream(in);
		}
		assertEquals(1, restored.size());
		assertEquals(2, restored.get(0).getmTrialType());
		assertEquals(3, restored.get(0).getmCounter());
		assertEquals("enm", restored.get(0).getmProductStoreID());
	}

	@Test
	public void trialRulesCountRoutesAndDays() {
		assertFalse(manager.isTrialStartedForFeature(2));
		assertNull(manager.getBackedupTrialCounter(2));

		long now = System.currentTimeMillis();
		// A counter one below MAX_TRIAL_UNITS is still active. At MAX_TRIAL_UNITS the trial has
		// started but is no longer active.
		manager.backupTrialCounter(2, now, now, true, BackedupCountersManager.MAX_TRIAL_UNITS - 1, "enm");
		assertTrue(manager.isTrialActiveForFeature(2));
		manager.backupTrialCounter(2, now, now, true, BackedupCountersManager.MAX_TRIAL_UNITS, "enm");
		assertTrue(manager.isTrialStartedForFeature(2));
		assertFalse(manager.isTrialActiveForFeature(2));

		// a nav plus trial stored with start 0 starts counting days at the next session
		manager.backupTrialCounter(1, now, 0, true, 0, "navplus");
		// The session check gives the counter stored with start 0 a real start time.
		manager.checkForTrialSession();
		assertTrue(manager.getBackedupTrialCounter(1).getmStart() > 0);
		// 3 days and 1 s after now counts as 3 elapsed days, so the counter holds whole days.
		manager.checkTrialRemainingDays(now + 3 * DAY + 1000);
		assertEquals(3, manager.getBackedupTrialCounter(1).getmCounter());
		assertTrue(manager.isTrialActiveForFeature(1));
		// Once MAX_TRIAL_UNITS days have passed, the day-based trial is no longer active.
		manager.checkTrialRemainingDays(now + BackedupCountersManager.MAX_TRIAL_UNITS * DAY + 1000);
		assertFalse(manager.isTrialActiveForFeature(1));

		// a counter pushed past the limit (chart bought during the trial) is never counted back
		manager.backupTrialCounter(0, now, now, true, BackedupCountersManager.MAX_TRIAL_UNITS + 1, "mo");
		// One day later the counter still reads MAX_TRIAL_UNITS + 1, so day counting leaves it
		// unchanged.
		manager.checkTrialRemainingDays(now + DAY);
		assertEquals(BackedupCountersManager.MAX_TRIAL_UNITS + 1, manager.getBackedupTrialCounter(0).getmCounter());

		// the counters survive a restart through the data file
		BackedupCountersManager.initialize(RuntimeEnvironment.getApplication());
		// Types 0, 1 and 2 give three counters: storing type 2 a second time replaced its counter
		// rather than adding one.
		assertEquals(3, BackedupCountersManager.getInstance().getBackupedCounters().size());
	}
}
