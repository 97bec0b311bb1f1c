package bratenia.ccma.profiler.fitting.ops.file;

import bratenia.ccma.common.model.registry.CompoundRegistryFactory;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.tasks.Task;

import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

/**
 * Closes the open document. With confirm, unsaved changes are offered for saving first.
 */
public final class ReleaseSession extends Task
{
	private final ProfilerHost host;
	private final boolean confirm;

	public ReleaseSession(ProfilerHost host, boolean confirm)
	{
		super(false, false);
		this.host = host;
		this.confirm = confirm;
	}

	@Override
	public void run()
	{
		super.run();

		// Run as a task, the document is always cleared here.
		if (!release(host, confirm, true))
		{
			setCancelled(true);
		}
	}

	/**
	 * @param close	false when the caller sets the next document (or none) itself
	 * @return	false if the user cancelled, so the document stays open
	 */
	static boolean release(ProfilerHost host, boolean confirm, boolean close)
	{
		ProfilerState state = host.getState();

		if (state.getDocument() == null)
		{
			// Nothing open counts as released.
			return true;
		}

		// Without confirm, or without changes, the document closes without asking.
		if (confirm && state.isModified())
		{
			ButtonType answer = UserIo.show(host, () ->
			{
				Alert alert = new Alert(AlertType.CONFIRMATION, "Save the changes to " + state.getDocumentName() + "?",
						ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
				alert.setTitle("Close Spectrum");
				alert.setHeaderText(null);
				return alert;
			});

			// Only No, or Yes with a successful save, goes on. Cancel, a closed alert (null), a
			// declined file choice or a failed save keeps the document open.
			if (answer != ButtonType.NO && (answer != ButtonType.YES || !AutoSaveSession.save(host, false)))
			{
				return false;
			}
		}

		// With close false, the document stays set so the caller replaces it in one change.
		if (close)
		{
			state.setDocument(null, null);
			CompoundRegistryFactory.instance().fireReloaded(false);
		}
		return true;
	}
}
