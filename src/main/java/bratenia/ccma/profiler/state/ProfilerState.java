package bratenia.ccma.profiler.state;

import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler.fitting.Transforms;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of the Profiler: the open document (its spectrum and profile), the selection of
 * compounds and clusters, the active cluster, the cursor and the running tasks. Operations change
 * it from the worker; listeners hear of it on the FX thread.
 */
public final class ProfilerState
{
	/**
	 * The cursor of the spectrum view, as a point index.
	 */
	public static final class Cursor
	{
		/**
		 * Volatile so a cursor moved on one thread is seen on the others. Setting it notifies no
		 * listener.
		 */
		private volatile int index = 0;

		public int getIndex()
		{
			return index;
		}

		public void setIndex(int index)
		{
			this.index = index;
		}
	}

	private final Transforms transforms = new Transforms();
	private final Cursor cursor = new Cursor();
	/**
	 * Copy-on-write, so a listener may add or remove listeners while a round of notifications runs
	 * without disturbing that round.
	 */
	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
	/**
	 * A set, so a name registered twice counts once and a single unregisterTask clears it. The
	 * state stays locked while any name remains.
	 */
	private final Set<String> tasks = Collections.synchronizedSet(new LinkedHashSet<>());

	/**
	 * Each field is volatile on its own, and setDocument writes them one after another.
	 */
	private volatile CnxDocument document = null;
	private volatile Path path = null;
	private volatile Spectrum spectrum = null;
	private volatile CompoundModel model = null;
	private volatile boolean modified = false;
	private volatile Object fitResult = null;

	private volatile Set<CompoundKey> selectedCompounds = Collections.emptySet();
	private volatile Set<EntryKey> selectedClusters = Collections.emptySet();
	private volatile CompoundKey selectedCompound = null;
	private volatile CompoundParams selectedCompoundParams = null;
	private volatile PeakId selectedPeak = null;
	private volatile Cluster activeCluster = null;

	/**
	 * Shows a newly read document (path may be null for an unsaved one), or nothing when null.
	 */
	public void setDocument(CnxDocument newDocument, Path newPath)
	{
		document = newDocument;
		// A path is kept only with a document, so passing null also clears the path and canSave
		// turns false.
		path = newDocument == null? null: newPath;
		spectrum = newDocument == null? null: new Spectrum(newDocument.getSpectrumData());

		if (spectrum != null)
		{
			// The spectrum is processed before the model gets it, so the model starts from
			// processed data.
			spectrum.process(false, true);
		}

		model = newDocument == null? null: new CompoundModel(newDocument.getProfile());

		if (model != null)
		{
			model.setSpectrum(spectrum);
		}

		// A new document starts unmodified, unfitted and with nothing selected. The transforms
		// follow the new model, or null when there is none.
		modified = false;
		fitResult = null;
		selectedCompounds = Collections.emptySet();
		selectedClusters = Collections.emptySet();
		selectedCompound = null;
		selectedCompoundParams = null;
		selectedPeak = null;
		activeCluster = null;
		transforms.reset(model);
		// Fired last, so listeners that read the state back see the new document together with the
		// cleared selection.
		fireChanged();
	}

	public CnxDocument getDocument()
	{
		return document;
	}

	public Path getPath()
	{
		return path;
	}

	public String getDocumentName()
	{
		// Read once into a local so a setPath(null) between the check and the use cannot cause a
		// NullPointerException.
		Path current = path;

		// A document without a path is named "the spectrum".
		return current == null? "the spectrum": current.getFileName().toString();
	}

	public void setPath(Path newPath)
	{
		path = newPath;
		fireChanged();
	}

	public Spectrum getSpectrum()
	{
		return spectrum;
	}

	public MetaProfile getProfile()
	{
		// Local copy for the same reason as in getDocumentName.
		CnxDocument current = document;

		return current == null? null: current.getProfile();
	}

	/**
	 * The Profiler always holds a profile to work on, so files can be opened at any time.
	 */
	public boolean hasProfile()
	{
		return true;
	}

	public CompoundModel getModel()
	{
		return model;
	}

	public Transforms getTransforms()
	{
		return transforms;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean isModified)
	{
		modified = isModified;
		fireChanged();
	}

	public boolean canSave()
	{
		// Saving needs both a document and a path; a document set without a path must get one
		// through setPath first.
		return document != null && path != null;
	}

	/**
	 * @return	true while a task (a batch run) works on the open document
	 */
	public boolean isLocked()
	{
		return !tasks.isEmpty();
	}

	public void registerTask(String name)
	{
		tasks.add(name);
		fireChanged();
	}

	public void unregisterTask(String name)
	{
		// Removing a name that was never registered is allowed and still notifies listeners.
		tasks.remove(name);
		fireChanged();
	}

	public Object getFitResult()
	{
		return fitResult;
	}

	public void setFitResult(Object result)
	{
		fitResult = result;
		fireChanged();
	}

	public boolean isFitted()
	{
		return fitResult != null;
	}

	public Set<CompoundKey> getSelectedCompounds()
	{
		return selectedCompounds;
	}

	public Set<EntryKey> getSelectedClusters()
	{
		return selectedClusters;
	}

	public void setSelection(Collection<? extends CompoundKey> compounds, Collection<? extends EntryKey> clusters)
	{
		// Copied into ordered unmodifiable sets: duplicates drop, the caller's order stays, and
		// later changes to the arguments do not show here. A null collection throws.
		selectedCompounds = Collections.unmodifiableSet(new LinkedHashSet<>(compounds));
		selectedClusters = Collections.unmodifiableSet(new LinkedHashSet<>(clusters));
		fireChanged();
	}

	public CompoundId getSelectedCompound()
	{
		return selectedCompound;
	}

	public CompoundParams getSelectedCompoundParams()
	{
		return selectedCompoundParams;
	}

	public PeakId getSelectedPeak()
	{
		return selectedPeak;
	}

	/**
	 * Sets the compound (with its parameters) and the cluster peak that single-compound jobs work on.
	 */
	public void setSelectedCompound(CompoundKey compound, CompoundParams params, PeakId peak)
	{
		selectedCompound = compound;
		selectedCompoundParams = params;
		selectedPeak = peak;
		fireChanged();
	}

	public Cluster getActiveCluster()
	{
		return activeCluster;
	}

	public Cluster getCurrentCluster()
	{
		// Same cluster as getActiveCluster.
		return activeCluster;
	}

	public void setActiveCluster(Cluster cluster)
	{
		activeCluster = cluster;
		fireChanged();
	}

	/**
	 * @return	true when fitting keeps each cluster's shift inside its transform window (a profile flag)
	 */
	public boolean isEnforceXformWindows()
	{
		MetaProfile profile = getProfile();

		// Without an open document there is no profile, and the flag reads false.
		return profile != null && profile.getFlag(MetaProfile.ENFORCE_WINDOWS);
	}

	public void setEnforceXformWindows(boolean enforce)
	{
		MetaProfile profile = getProfile();

		// Without a profile the call does nothing. Setting the flag neither marks the document
		// modified nor notifies listeners.
		if (profile != null)
		{
			profile.setFlag(MetaProfile.ENFORCE_WINDOWS, enforce);
		}
	}

	public Cursor getCursor()
	{
		return cursor;
	}

	public void addListener(Runnable listener)
	{
		listeners.add(listener);
	}

	public void removeListener(Runnable listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners, on the FX thread, that the state has changed.
	 */
	public void fireChanged()
	{
		// Listeners get no argument and read the state back, so they see the values current when
		// they run.
		FxUtils.runOnFx(() -> listeners.forEach(Runnable::run));
	}
}
