/*
 * Holds everything the pages of a batch wizard collect, with getters and setters per value, and
 * announces changes. A setter that fires passes one or more ModelKeys to fire, which hands
 * delivery to FxUtils.runOnFx. There, tell snapshots the state listeners, calls each one whose
 * registered keys meet any fired key, and then calls every model listener. The file, compound,
 * cluster and clear-option collections are copied in and out, so callers never share the model's
 * own containers. Several getters are aliases over one field, such as getOutputPath and
 * getTargetFile.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.core.data.event.StateListener;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.ui.dialogs.wizard.WizardModel;
import bratenia.ccma.linearfit.ConcLinearFitParams;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.scene.paint.Color;

/**
 * What a batch wizard collects for BatchRunner: the action, the .cnx files, the compounds and
 * clusters, and each action's settings. Every setter tells the listeners.
 */
public class BatchEditModel extends WizardModel
{
    /**
     * Each wizard sets one in its constructor: AlignmentWizard sets ALIGN_SPECTRA and
     * AutofitWizard sets AUTO_FIT.
     */
    public enum ActionType
    {
        LEGACYAUTO_FIT, AUTO_FIT, CONC_LOCKS, TRANSF_LOCKS, STAR, COLOR, PIN, SCALE_CONC, CLEAR, IMPORT_PROFILE,
        LINEAR_FIT_SELECTED, LINEAR_FIT, SNAP_COMPOUNDS, SNAP_SELECTED_CLUSTERS, SNAP_SELECTED_COMPOUNDS,
        UNLOCK_SELECTED_CLUSTERS, LOCK_SELECTED_CLUSTERS, UNLOCK_SELECTED_COMPOUNDS, LOCK_SELECTED_COMPOUNDS,
        ALIGN_SPECTRA, CSILW_FROM_CLUSTER, ERETIC_CORRECTION_FACTOR, UPDATE_CNX_TO_NEWLIB
    }

    /** In the summary's order; all six together mean "remove the compounds". */
    public enum ClearOption
    {
        FIT, STAR, CONC_LOCKS, TRANSF_LOCKS, PIN, COLOR
    }

    /**
     * The keys that fire sends. SETTINGS is shared by many setters, so a listener on it hears each
     * of them; setFiles sends both CHOSEN_FILES and CNX_FILES.
     */
    public enum ModelKey
    {
        ACTION_TYPE, CHOSEN_FILES, CNX_FILES, COMPOUNDS, CLUSTERS, AUTOFIT_CONFIG_FILE, TRANSFORM_MAP,
        IMPORT_PROFILE, OUTPUT_NEXT_TO_SRC, TARGET_FILE, SOURCE_CMP_PACK, TARGET_CMP_PACK, SETTINGS
    }

    /** Complete autofit: rounds, fit loops per round, and at most this many CPUs (at least 1). */
    public static final class MonteCarloSettings
    {
        private final int rounds;
        private final int internalLoops;
        private final int maxCpus;

        public MonteCarloSettings(int rounds, int internalLoops, int maxCpus)
        {
            this.rounds = rounds;
            this.internalLoops = internalLoops;
            // Only the CPU count is clamped: new MonteCarloSettings(3, 10, 0) keeps 3 rounds and
            // 10 loops but allows 1 CPU.
            this.maxCpus = Math.max(1, maxCpus);
        }

        public int getRounds()
        {
            return rounds;
        }

        public int getInternalLoops()
        {
            return internalLoops;
        }

        public int getMaxCpus()
        {
            return maxCpus;
        }
    }

    private ActionType actionType;
    /**
     * Insertion order is kept and duplicates are dropped; the same holds for clusters.
     */
    private final Set<Path> files = new LinkedHashSet<>();
    /**
     * A list, so order is kept and duplicates are allowed.
     */
    private final List<CompoundId> compounds = new ArrayList<>();
    private final Set<PeakId> clusters = new LinkedHashSet<>();
    private boolean allCompounds;
    private boolean skipProfiledCompounds;
    private Path configFile;
    private SortedMap<?, ?> transformMap;
    /**
     * These defaults hold until a page sets the value: window length 0.005, Monte Carlo 1 round, 1
     * loop and 1 CPU, scale 1.0, and no clear options.
     */
    private double maxWindowLength = 0.005;
    private Path sourcePack;
    private Path targetPack;
    private Path outputPath;
    private Path profile;
    private boolean overwriteExisting;
    private boolean overrideLocks;
    private ConcLinearFitParams fitParams;
    private MonteCarloSettings monteCarloSettings = new MonteCarloSettings(1, 1, 1);
    private MetaProfile tempProfile;
    private Spectrum tempFitSpectrum;
    private Double targetPositionPpm;
    private Color color;
    private double concentrationScale = 1.0;
    private EnumSet<ClearOption> clearOptions = EnumSet.noneOf(ClearOption.class);

    private final List<ModelListener> modelListeners = new CopyOnWriteArrayList<>();
    /**
     * Each state listener maps to the keys it wants. A synchronized map needs its lock held while
     * iterating, which tell does.
     */
    private final Map<StateListener, Set<ModelKey>> stateListeners = Collections.synchronizedMap(new LinkedHashMap<>());

    public void addListener(ModelListener listener, Object... keys)
    {
        // Model listeners are told of every change, after the state listeners.
        modelListeners.add(listener);
    }

    public void removeListener(ModelListener listener)
    {
        modelListeners.remove(listener);
    }

    /** With no keys the listener hears every change. */
    public void addStateListener(StateListener listener, ModelKey... keys)
    {
        // No keys means all keys, which also keeps EnumSet.copyOf from failing on an empty list.
        // Adding the same listener again replaces its keys.
        stateListeners.put(listener, keys.length == 0 ? EnumSet.allOf(ModelKey.class) : EnumSet.copyOf(Arrays.asList(keys)));
    }

    public void removeStateListener(StateListener listener)
    {
        stateListeners.remove(listener);
    }

    /** Tells the listeners on the FX thread. */
    protected void fire(ModelKey... keys)
    {
        // Delivery runs through FxUtils.runOnFx, so the setter's caller may return before the
        // listeners have run.
        FxUtils.runOnFx(() -> tell(keys));
    }

    private void tell(ModelKey... keys)
    {
        List<Map.Entry<StateListener, Set<ModelKey>>> entries;
        synchronized (stateListeners)
        {
            // Copied under the map's lock so that listeners can be added or removed during
            // delivery without disturbing the loop.
            entries = new ArrayList<>(stateListeners.entrySet());
        }
        for (Map.Entry<StateListener, Set<ModelKey>> entry : entries)
        {
            // A listener is called when any fired key is among its own, but it always receives the
            // first fired key: one registered only for CNX_FILES hears setFiles as CHOSEN_FILES.
            if (Arrays.stream(keys).anyMatch(entry.getValue()::contains))
            {
                entry.getKey().stateChanged(keys[0]);
            }
        }
        modelListeners.forEach(listener -> listener.modelChanged(keys[0]));
    }

    public ActionType getActionType()
    {
        return actionType;
    }

    public void setActionType(ActionType type)
    {
        actionType = type;
        fire(ModelKey.ACTION_TYPE);
    }

    /** The chosen .cnx files; getFiles() and getCnxFiles() are the same set. */
    public Set<Path> getSpectrumPaths()
    {
        // A new set on each call, so changes made by the caller do not reach the model.
        return new LinkedHashSet<>(files);
    }

    public Set<Path> getFiles()
    {
        return getSpectrumPaths();
    }

    public Set<Path> getCnxFiles()
    {
        return getSpectrumPaths();
    }

    public void setFiles(Collection<Path> paths)
    {
        files.clear();
        // Replaces the whole choice; a path given twice is kept once.
        files.addAll(paths);
        fire(ModelKey.CHOSEN_FILES, ModelKey.CNX_FILES);
    }

    public Collection<CompoundId> getCompounds()
    {
        return new ArrayList<>(compounds);
    }

    public void setCompounds(Collection<? extends CompoundId> ids)
    {
        compounds.clear();
        compounds.addAll(ids);
        fire(ModelKey.COMPOUNDS);
    }

    /** The compounds whose transform overrides apply: all of the overrides' with all compounds chosen. */
    public Collection<CompoundId> getOverwriteCompounds()
    {
        List<CompoundId> ids = new ArrayList<>(compounds);
        if (allCompounds)
        {
            // With all compounds chosen, the compound of each override key is appended after the
            // chosen ones; the cast requires every key to be a PeakId.
            getOverwriteTransforms().keySet().forEach(peak -> ids.add(((PeakId) peak).getCompoundId()));
        }
        return ids;
    }

    public Predicate<CompoundId> getCompoundFilter()
    {
        // The predicate reads the fields each time it is tested, so later changes to the choice
        // change what it accepts.
        return id -> allCompounds || compounds.contains(id);
    }

    public boolean isAllCompounds()
    {
        return allCompounds;
    }

    public boolean isAllProfiledCompounds()
    {
        // Answers the same flag as isAllCompounds.
        return allCompounds;
    }

    public void setAllCompounds(boolean all)
    {
        allCompounds = all;
        // Fires COMPOUNDS, as the compound list itself does, so compound pages hear both changes.
        fire(ModelKey.COMPOUNDS);
    }

    public boolean isSkipProfiledCompounds()
    {
        return skipProfiledCompounds;
    }

    public void setSkipProfiledCompounds(boolean skip)
    {
        skipProfiledCompounds = skip;
        fire(ModelKey.COMPOUNDS);
    }

    public Collection<PeakId> getClusters()
    {
        return new ArrayList<>(clusters);
    }

    public void setClusters(Collection<? extends PeakId> ids)
    {
        clusters.clear();
        clusters.addAll(ids);
        fire(ModelKey.CLUSTERS);
    }

    /** A fresh mutable copy of the selected clusters. */
    public Set<PeakId> getSelectedPeaks()
    {
        return new LinkedHashSet<>(clusters);
    }

    public Path getConfigFile()
    {
        return configFile;
    }

    public void setConfigFile(Path file)
    {
        configFile = file;
        fire(ModelKey.AUTOFIT_CONFIG_FILE);
    }

    public Map<?, ?> getTransformMap()
    {
        // May be null; getOverwriteTransforms gives an empty map instead.
        return transformMap;
    }

    public void setTransformMap(SortedMap<?, ?> map)
    {
        transformMap = map;
        fire(ModelKey.TRANSFORM_MAP);
    }

    public void clearTransformMap()
    {
        // Goes through the setter so that TRANSFORM_MAP listeners hear of the clearing.
        setTransformMap(null);
    }

    /** The transform overrides keyed by PeakId; never null. */
    public Map<?, ?> getOverwriteTransforms()
    {
        return transformMap == null ? Collections.emptyMap() : transformMap;
    }

    public double getMaxWindowLength()
    {
        return maxWindowLength;
    }

    public void setMaxWindowLength(double length)
    {
        maxWindowLength = length;
        fire(ModelKey.SETTINGS);
    }

    public Path getSourcePack()
    {
        return sourcePack;
    }

    public Path getSourcePackPath()
    {
        return sourcePack;
    }

    public void setSourcePack(Path pack)
    {
        sourcePack = pack;
        fire(ModelKey.SOURCE_CMP_PACK);
    }

    public Path getTargetPack()
    {
        return targetPack;
    }

    public Path getTargetPackPath()
    {
        return targetPack;
    }

    public void setTargetPack(Path pack)
    {
        targetPack = pack;
        fire(ModelKey.TARGET_CMP_PACK);
    }

    /** The report file, or the output directory of the updated .cnx files. */
    public Path getOutputPath()
    {
        return outputPath;
    }

    public Path getTargetFile()
    {
        return outputPath;
    }

    public void setOutputPath(Path path)
    {
        outputPath = path;
        fire(ModelKey.TARGET_FILE);
    }

    public void setOutputDirectory(Path directory)
    {
        // Shares the field of setOutputPath and fires the same TARGET_FILE key.
        setOutputPath(directory);
    }

    /** The .cnx whose profile is imported. */
    public Path getProfile()
    {
        return profile;
    }

    public void setProfile(Path source)
    {
        profile = source;
        fire(ModelKey.IMPORT_PROFILE);
    }

    public boolean isOverwriteExisting()
    {
        return overwriteExisting;
    }

    public void setOverwriteExisting(boolean overwrite)
    {
        overwriteExisting = overwrite;
        fire(ModelKey.SETTINGS);
    }

    public boolean isOverrideLocks()
    {
        return overrideLocks;
    }

    public void setOverrideLocks(boolean override)
    {
        overrideLocks = override;
        fire(ModelKey.SETTINGS);
    }

    public ConcLinearFitParams getFitParams()
    {
        return fitParams;
    }

    public void setFitParams(ConcLinearFitParams params)
    {
        fitParams = params;
        fire(ModelKey.SETTINGS);
    }

    public MonteCarloSettings getMonteCarloSettings()
    {
        return monteCarloSettings;
    }

    public void setMonteCarloSettings(MonteCarloSettings settings)
    {
        monteCarloSettings = settings;
        fire(ModelKey.SETTINGS);
    }

    public MetaProfile getTempProfile()
    {
        return tempProfile;
    }

    public void setTempProfile(MetaProfile profile)
    {
        tempProfile = profile;
    }

    public Spectrum getTempFitSpectrum()
    {
        return tempFitSpectrum;
    }

    public void setTempFitSpectrum(Spectrum spectrum)
    {
        tempFitSpectrum = spectrum;
    }

    /** Null keeps the reference peak at its model position. */
    public Double getTargetPositionPpm()
    {
        return targetPositionPpm;
    }

    public void setTargetPositionPpm(Double ppm)
    {
        targetPositionPpm = ppm;
        // Null while the position page's box is clear, otherwise a number in ppm.
        fire(ModelKey.SETTINGS);
    }

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color newColor)
    {
        color = newColor;
        fire(ModelKey.SETTINGS);
    }

    public double getConcentrationScale()
    {
        return concentrationScale;
    }

    public Double getScaleFactor()
    {
        // The same value, boxed; never null.
        return concentrationScale;
    }

    public void setConcentrationScale(double scale)
    {
        concentrationScale = scale;
        fire(ModelKey.SETTINGS);
    }

    public EnumSet<ClearOption> getClearOptions()
    {
        // A copy, so edits by the caller leave the model unchanged.
        return EnumSet.copyOf(clearOptions);
    }

    public void setClearOptions(Collection<ClearOption> options)
    {
        // EnumSet.copyOf of a plain collection needs at least one element, so an empty collection
        // becomes noneOf instead of reaching copyOf.
        clearOptions = options.isEmpty() ? EnumSet.noneOf(ClearOption.class) : EnumSet.copyOf(options);
        fire(ModelKey.SETTINGS);
    }
}
