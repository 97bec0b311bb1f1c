package bratenia.ccma.processor;

import bratenia.ccma.core.model.spectrum.SpectrumDocument;
import bratenia.ccma.core.ui.control.context.DialogOwner;

/**
 * What a Processor module works with: the open spectrum, the background worker, the status bar and
 * the model context. getOwner() is the Processor window.
 */
public interface ProcessingContext extends DialogOwner
{
	DataModel getDataModel();

	/** Runs the task on the background worker. */
	void submit(Runnable task);

	StatusBar getStatusBar();

	ModelContext getModelContext();

	/**
	 * What a module reads and locks. Pair each lock with an unlock under the same owner name.
	 */
	interface DataModel
	{
		/** The open spectrum, or null. */
		SpectrumDocument getSpectrum();

		/** Marks the model busy for the named owner; never blocks. */
		void lock(String owner);

		/** Harmless without a matching lock. */
		void unlock(String owner);
	}

	interface StatusBar
	{
		/**
		 * Replaces the status text shown before.
		 */
		void setStatus(String text);
	}
}
