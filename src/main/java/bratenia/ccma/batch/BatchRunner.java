/*
 * Runs one chosen batch operation over cnx spectrum files. run checks the license, builds a
 * BatchEditModel through the operation's wizard, and passes it with a progress tracker to
 * runBatchOperation. That method reads each file, applies the action named by the model's action
 * type, and on success writes the document back to the input path; autofit and library update
 * instead write files of their own. A summary dialog ends the batch. Library compound parameters
 * are cached in one map shared by all files of a batch. Complete autofit reserves CPUs in the
 * JVM-wide nCPUsInUse property, runs MonteCarloRound tasks on a thread pool, and hands the
 * reservation back once.
 */
package bratenia.ccma.batch;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import bratenia.ccma.analysis.linewidth.CsiLineWidthFitter;
import bratenia.ccma.analysis.linewidth.LorentzianFitter;
import bratenia.ccma.application.licensing.Licensing;
import bratenia.ccma.application.preferences.AppPreferences;
import bratenia.ccma.core.AccessCheck;
import bratenia.ccma.core.algorithms.PeakSets;
import bratenia.ccma.core.algorithms.ProfileImport;
import bratenia.ccma.core.algorithms.SpectralRanges;
import bratenia.ccma.core.algorithms.SpectrumShift;
import bratenia.ccma.core.computation.fitting.peaks.PeakInterpolator;
import bratenia.ccma.core.computation.fitting.peaks.PeakShape;
import bratenia.ccma.core.computation.status.Status;
import bratenia.ccma.core.data.compound.Compound;
import bratenia.ccma.core.data.compound.cluster.Cluster;
import bratenia.ccma.core.io.cnx.CnxDocument;
import bratenia.ccma.core.io.cnx.CnxFiles;
import bratenia.ccma.core.io.cnx.CnxHeader;
import bratenia.ccma.core.io.packs.CompoundPacks;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.compound.ids.PeakId;
import bratenia.ccma.core.model.library.CompoundCache;
import bratenia.ccma.core.model.library.CompoundLibraries;
import bratenia.ccma.core.model.library.CompoundLibrary;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.profile.ProfileEntry;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.core.model.spectrum.SpectrumData;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.core.transform.Transform;
import bratenia.ccma.core.transform.TransformOverrides;
import bratenia.ccma.core.transform.Units;
import bratenia.ccma.core.ui.dialogs.Dialogs;
import bratenia.ccma.core.ui.dialogs.progress.BatchActionTracker;
import bratenia.ccma.core.ui.io.FileType;
import bratenia.ccma.core.ui.labels.Displayable;
import bratenia.ccma.core.ui.scaling.DimensionScaler;
import bratenia.ccma.profiler.actions.Messages;
import bratenia.ccma.profiler.Project;
import bratenia.ccma.profiler.fitting.PenalizedSpectrumBuilder;
import bratenia.ccma.profiler.fitting.tools.edits.Colors;
import bratenia.ccma.profiler.fitting.tools.edits.ConcentrationLocks;
import bratenia.ccma.profiler.fitting.tools.edits.ConcentrationScaling;
import bratenia.ccma.profiler.fitting.tools.edits.Pins;
import bratenia.ccma.profiler.fitting.tools.edits.Stars;
import bratenia.ccma.profiler.fitting.tools.edits.TransformLocks;
import bratenia.ccma.profiler.fitting.tools.linearfit.CompoundFitter;
import bratenia.ccma.linearfit.ConcLinearFitParams;
import bratenia.ccma.linearfit.ConcLinearFitter;
import bratenia.ccma.profiler.fitting.tools.linearfit.ConcentrationFitter;
import bratenia.ccma.profiler.fitting.tools.linearfit.FitClearer;
import bratenia.ccma.profiler.fitting.tools.linearfit.LegacyAutofitter;
import bratenia.ccma.profiler.fitting.tools.linearfit.SnapFitter;
import bratenia.ccma.batch.wizard.AlignmentWizard;
import bratenia.ccma.batch.wizard.AutofitWizard;
import bratenia.ccma.batch.wizard.BatchEditModel;
import bratenia.ccma.batch.wizard.BatchSnapWizard;
import bratenia.ccma.batch.wizard.ConcentrationFitWizard;
import bratenia.ccma.batch.wizard.CsiLineWidthWizard;
import bratenia.ccma.batch.wizard.EditWizard;
import bratenia.ccma.batch.wizard.EreticWizard;
import bratenia.ccma.batch.wizard.LegacyAutofitWizard;
import bratenia.ccma.batch.wizard.LibraryUpdateWizard;
import bratenia.ccma.batch.wizard.LockWizard;
import bratenia.ccma.batch.wizard.ProfileImportWizard;
import bratenia.utils.MessageUtils;
import bratenia.utils.SystemInfo;
import bratenia.utils.expressions.Expression;
import bratenia.utils.expressions.ExpressionException;
import bratenia.utils.files.FileUtils;
import bratenia.utils.log.AppLog;
import bratenia.utils.math.ArrayMath;
import bratenia.utils.progress.ProgressCounter;
import bratenia.utils.range.DoubleRange;
import bratenia.utils.tabular.TabularWriter;
import bratenia.utils.tasks.Task;
import bratenia.utils.threads.FxUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import lombok.SneakyThrows;

import org.apache.commons.math3.util.MathArrays;

/**
 * A Task used for one batch. The fields below carry state between run, runBatchOperation and the
 * helpers, and the MonteCarloRound threads call this instance's fitting helpers and setCancelled.
 */
public class BatchRunner extends Task {

	/** The project */
	private final Project project;
	
	/**
	 * Set by the caller. It selects the wizard, the progress texts, the dialog titles, and, in the
	 * concentration-fit and snapping helpers, which compounds are taken; the per-file dispatch
	 * uses the model's action type instead.
	 */
	BatchOperation operation;
	/**
	 * When true, fitCompoundsSequentially follows each compound's fit with one extra fit per
	 * cluster on an isolated copy; it only has an effect for compounds with more than one cluster.
	 */
	boolean refineSolution=false;
	/**
	 * Raw map of transform overrides with PeakId keys. runBatchOperation takes it from the model
	 * and cuts it down to the override compounds, and it is applied to the loaded compound
	 * parameters before the autofit, legacy autofit and snapping fits.
	 */
	Map overwriteTransformMap=null;	
	/**
	 * CPUs this runner added to nCPUsInUse, and also the thread pool size for the Monte Carlo
	 * rounds; it stays 0 outside complete autofit, so releaseCpus then subtracts nothing.
	 */
	int parallelCpus = 0;
	/**
	 * Guards releaseCpus so the reservation is subtracted once, although run, the cancel paths and
	 * the end of an autofit batch all call it.
	 */
	boolean cpusReleased=false;
	
	/**
	 * Only the project is null-checked; a null operation would throw NullPointerException at the
	 * first switch in run.
	 */
	public BatchRunner(Project project, BatchOperation operation)
	{
		super(false,false);
		checkNotNull(project);
		this.project=project;
		this.operation=operation;
	}
			
	@Override
	public void run()
	{
		// The task is registered with the profiler state under the class name and unregistered in
		// the finally block, so the registration never outlives run.
		super.run();
		
		// Starts as the NONE tracker so the finally block can close a tracker even when the batch
		// never opened one.
		BatchActionTracker tracker = BatchActionTracker.NONE;
		try
		{
			// register
			project.getProfilerState().registerTask(getClass().getName());

			BatchEditModel model=null;
			// Without a valid license the task is marked cancelled, so no wizard opens, model
			// stays null, and only the finally block runs.
			if (!(Licensing.getInstance().isValid())) {	
				AccessCheck.showDenied(project.getWindow());
				setCancelled(true);
			}
						
			if( !isCancelled() ) {
				// Sorted ids of the libraries held by the compound cache, handed to the wizards
				// that let the user pick compounds.
				TreeSet<Integer> compoundIndexSet=new TreeSet<>(Collections2.transform(CompoundCache.getLibraries(), x -> x.id));
				// Each operation opens its own wizard; if the wizard returns null, model stays
				// null and the batch below is not started.
				switch(operation) {
					case LEGACY_AUTOFIT:
						model = new LegacyAutofitWizard(project,compoundIndexSet).getLegacyAutofitModel();
						break;
					case AUTOFIT: 
				        // The warning appears once: the preference is set false right after the
				        // dialog, so later autofit runs skip it.
				        if(AppPreferences.getBoolean("profiler.autofit.showAutofitWarning")) {
				        	String text=	"You are running COMPLETE Autofit for the first time.\n\n"
												+ "COMPLETE Autofit is a [*|global] optimizer. It will attempt to reconstruct spectra given a set of compounds. "
												+ "Its methodology differs from Legacy autofit." ;
		               		text+="\n\n";
		               		text+="Fundamental principals and practical considerations are covered in the ";
		               		text+=Messages.printf("[%s| User Guide] (section 5.5). ","https://docs.example/support/suite/12.0/#profiler.profileTool.completeAutofit?profiler.automaticFit");
		               		text+="For optimal results, "
		               				+ "[*|refer to the manual] for a description of the available setting options. They influence the procedural behavior and the outcome.";
		               		Dialogs.showMessage(project.getWindow(), text, "COMPLETE Autofit",Dialogs.WARNING, true);
		               		AppPreferences.setBoolean("profiler.autofit.showAutofitWarning",false);
		            		}
				        // Autofit needs at least one CPU reported by SystemInfo; otherwise a
				        // warning is shown and model stays null.
				        if( SystemInfo.getAvailableCpus() >= 1 )
				        	model = new AutofitWizard(project,compoundIndexSet).getAutofitModel();
				        else
				        	Dialogs.showMessage(project.getWindow(), "All the CPUs are already in use. Wait until other running jobs are finished.",
				        							"Cannot run command at this time", Dialogs.WARNING, true);
						break;
					case EDIT:
						model = (BatchEditModel)new EditWizard(project,compoundIndexSet).getEditModel();
						break;
					case PROFILE_IMPORT:					
						model = new ProfileImportWizard(project).getImportModel();
						break;
					case CONCENTRATION_FIT:
						model = new ConcentrationFitWizard(project,false,compoundIndexSet).getConcentrationFitModel();
						break;
					case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
						model = new ConcentrationFitWizard(project,true,compoundIndexSet).getConcentrationFitModel();
						break;
					case COMPOUND_SNAPPING:
						model = new BatchSnapWizard(project, BatchEditModel.ActionType.SNAP_COMPOUNDS,compoundIndexSet).getSnapModel();
						break;
					case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
						model = new BatchSnapWizard(project, BatchEditModel.ActionType.SNAP_SELECTED_COMPOUNDS, compoundIndexSet).getSnapModel();
						break;
					case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
						model = new BatchSnapWizard(project, BatchEditModel.ActionType.SNAP_SELECTED_CLUSTERS, compoundIndexSet).getSnapModel();
						break;
					case LOCK_SELECTED_CLUSTERS:
						model = new LockWizard(project,BatchEditModel.ActionType.LOCK_SELECTED_CLUSTERS).getLockModel();
						break;
					case UNLOCK_SELECTED_CLUSTERS:
						model = new LockWizard(project,BatchEditModel.ActionType.UNLOCK_SELECTED_CLUSTERS).getLockModel();
						break;
					case LOCK_SELECTED_COMPOUNDS:
						model = new LockWizard(project,BatchEditModel.ActionType.LOCK_SELECTED_COMPOUNDS).getLockModel();
						break;
					case UNLOCK_SELECTED_COMPOUNDS: 
						model = new LockWizard(project,BatchEditModel.ActionType.UNLOCK_SELECTED_COMPOUNDS).getLockModel();
						break;
					case SPECTRAL_ALIGNMENT:
						model = new AlignmentWizard(project).getAlignmentModel();
						break;
					case CSI_FROM_CLUSTER_FIT:
						model = new CsiLineWidthWizard(project).getCsiModel();
						break;
					case ERETIC_CORRECTION_FACTOR:
						model = new EreticWizard(project).getEreticModel();
						break;						
					case UPDATE_PROFILE_NEWLIB:
						model = new LibraryUpdateWizard(project).getUpdateModel();
						break;						
				}
			}
			
			
			if(model != null)
			{
				// Text for the one-file form of the progress message; runBatchOperation switches
				// to the counted form per file once there is more than one path. Each string holds
				// a one-file form and, after the <->> marker, a form with two %d counts.
				String delayMessage="";
				switch(operation) {
					case AUTOFIT:
						delayMessage=Messages.batchAutoFitDelayDialogText$;
						break;
					case LEGACY_AUTOFIT:
						delayMessage=Messages.batchAutoFitDelayDialogText$;
						break;
					case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
						delayMessage=Messages.batchLinearFitDelayDialogText$;
						break;
					case CONCENTRATION_FIT:
						delayMessage=Messages.batchLinearFitDelayDialogText$;
						break;
					case LOCK_SELECTED_COMPOUNDS:
						delayMessage = Messages.batchLockSelectedCompoundsDialogText$;
						break;
					case UNLOCK_SELECTED_COMPOUNDS:
						delayMessage = Messages.batchUnLockSelectedCompoundsDialogText$;
						break;
					case LOCK_SELECTED_CLUSTERS:
						delayMessage = Messages.batchLockSelectedClustersDialogText$;
						break;
					case UNLOCK_SELECTED_CLUSTERS:
						delayMessage = Messages.batchUnlockSelectedClustersDialogText$;
						break;
					case COMPOUND_SNAPPING:
						delayMessage = Messages.batchCompoundSnappingDelayDialogText$;
						break;
					case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
						delayMessage = Messages.batchCompoundSnappingDelayDialogText$;
						break;
					case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
						delayMessage = Messages.batchCompoundSnappingDelayDialogText$;
						break;
					case SPECTRAL_ALIGNMENT:
						delayMessage = Messages.batchSpectralAlignmentDelayDialogText$;
						break;
					case EDIT:
						delayMessage=Messages.batchEditDelayDialogText$;
						break;
					case PROFILE_IMPORT:
						delayMessage=Messages.batchImportDialogText$;
						break;
					case CSI_FROM_CLUSTER_FIT:
						delayMessage="CSI LW determination ...<->>CSI LW determination for %d of %d spectra";
						break;
					case ERETIC_CORRECTION_FACTOR:
						delayMessage="Eretic Correction Factor ...<->>Eretic Correction Factor for %d of %d spectra";
						break;
					case UPDATE_PROFILE_NEWLIB:
						delayMessage="Batch profile updating ...<->>Batch profile updating for %d of %d spectra";
						break;
					default:
						break;
				}				
				// The tracker has a stop button; its cancel token is polled throughout
				// runBatchOperation and inside every Monte Carlo round.
				tracker = BatchActionTracker.open(Messages.singular(delayMessage), project.getWindow(), BatchActionTracker.ButtonMode.STOP, true);
				
				// Exceptions from the batch are logged and shown; the finally block still gives
				// back the CPUs of an autofit and unregisters the task.
				try {
					runBatchOperation(model,tracker);
					}
				catch(Exception e)
				{
					AppLog.log(e.toString());
					Dialogs.showError(project.getWindow(), operation.getDisplayName() + " stopped part way: " + e, "Batch operation failed", true);
				}				
				tracker.close();
				
			}
		}
		finally
		{
			// Closing again here covers the early exits. releaseCpus is guarded by cpusReleased,
			// so calling it after the batch already released has no further effect.
			tracker.close();
			releaseCpus();
			project.getProfilerState().unregisterTask(getClass().getName());
		}
	}
	
	/**
	 * Fills compoundPeaks with library parameters for each id it lacks. Ids already present are
	 * kept, so the map acts as a cache over all files of one batch. An id missing from the
	 * libraries, or one whose load returns null, is only logged and stays absent, so later lookups
	 * of it return null.
	 */
	private void loadCompounds(Collection<CompoundId> compoundFits, Map<CompoundId,CompoundParams> compoundPeaks)
	{
		CompoundLibraries library = CompoundLibraries.getInstance();
		
		for(CompoundId compoundIndex : compoundFits) {
			if(!compoundPeaks.containsKey(compoundIndex))
			{
				if(library.contains(compoundIndex))
				{
					CompoundParams data=library.loadCompound(compoundIndex);
					if(data!=null) compoundPeaks.put(compoundIndex,data);
					else 
						AppLog.log("error while loading compound "+compoundIndex.getName()+ " from the compound libraries");
				} else
					AppLog.log("could not find compound "+compoundIndex.getName()+" in the installed compound libraries");
			}
		}
	}
	
	/**
	 * Builds a new profile that maps the compounds of a source pack onto their partners in a
	 * target pack. Entries are moved to the target ids and each cluster gets a shift that moves
	 * the target cluster onto the source cluster's position.
	 */
	private MetaProfile alignAssociatedCompounds(Spectrum spectrum, MetaProfile profileSource, Map<CompoundId,CompoundParams> sourceAssociatedCompParams,
																															Map<CompoundId,CompoundParams> targetAssociatedCompParams)
	{
		checkNotNull(profileSource);
		checkNotNull(spectrum);
		
		MetaProfile profileTarget = new MetaProfile();
		
		// Both maps' parameters are bound to this file's spectrum and to the source profile before
		// any cluster center is read, so the centers below are computed against this file.
		sourceAssociatedCompParams.forEach((k,v) -> {v.setSpectrum(spectrum);v.applyProfile(profileSource);});
		targetAssociatedCompParams.forEach((k,v) -> {v.setSpectrum(spectrum);v.applyProfile(profileSource);});
		
		// Only compounds of the source profile with an entry in both maps reach the new profile;
		// the others are logged and dropped. An empty result makes the caller count the file as
		// failed.
		profileSource.forEachCompound(compound -> {
			CompoundParams dataSource = sourceAssociatedCompParams.get(compound) ;
			if( dataSource==null ) {
				AppLog.log("error could not find " +compound.toString()+" in map");				
			} else {
				CompoundParams dataTarget = targetAssociatedCompParams.get(compound) ;								
				if( dataTarget==null ) {
					AppLog.log("warning: no reference to "+compound.getName()+" "+compound.getFileName());					
				} else {
					// The entry is copied under the target compound's id, and every cluster of the
					// source gets a pure shift equal to source center minus target center, pairing
					// clusters by index. Example: source cluster 2 at 3.215 and target cluster 2
					// at 3.205 give a shift of +0.010 on target cluster 2.
					profileTarget.setEntry(dataTarget.getCompoundId(),profileSource.getEntry(compound));
					dataSource.forEachCluster( i -> {
						Transform transformTarget = Transform.ofShift( 
								dataSource.getClusterCenter(i)-dataTarget.getClusterCenter(i));
						profileTarget.setTransform(new PeakId(dataTarget.getCompoundId(), i),transformTarget);
						});
					}
				}
			});
		
		return profileTarget;
	}
	
	/**
	 * Derives a concentration correction factor from the ratio of a profiled reference peak's
	 * fitted area to the area of a single peak fitted in the Eretic region.
	 */
	private double computeEreticCorrectionFactor(Spectrum spectrum, MetaProfile profile, BatchEditModel model, 
			CompoundParams ereticRefClusterParams, PeakId ereticRefPeak)
	{
		checkNotNull(model);
		checkNotNull(spectrum);
		// Returns 0.0 when the profile lacks the reference compound; the caller reports 0.0 as not
		// determined and counts the file as failed.
		if (!profile.contains(ereticRefClusterParams.getCompoundId()))
			return 0.0;
		
		AppLog.log("doing eretic correction factor with "+ereticRefPeak.toString());
		// Processes the passed spectrum itself, not a copy; del holds a copy of the processed
		// values.
		spectrum.process(false,true);
		double[] del=spectrum.getData().clone();
		
		CompoundParams ereticRefClusterFit = new CompoundParams(ereticRefClusterParams);
		ereticRefClusterFit.setSpectrum(spectrum);
		ereticRefClusterFit.applyProfile(profile);

		// Fitted area of the reference peak over the whole range, rescaled by area scale over
		// intensity scale.
		double ereticRefAreaFit = ereticRefClusterFit.computeArea(Set.of(ereticRefPeak), DoubleRange.FULL, spectrum).getValue()
				* spectrum.getAreaScale()/spectrum.getIntensityScale();
	
		// Only the first inclusion region of the model's fit parameters is used and must bound the
		// Eretic peak; an empty region array throws ArrayIndexOutOfBoundsException.
		DoubleRange ereticRangePPM = model.getFitParams().getInclusionRegions()[0];					
		AppLog.log("ereticRangePPM= "+ereticRangePPM.format());
		
		// numerical quadrature 
		double areaDEL = ArrayMath.sum( del, SpectralRanges.convertRange(ereticRangePPM, 
												Units.PPM, Units.PTS, spectrum).toPointBounds() );

		// fit a single peak on the Eretic range
		List<double[]> peak = SpectralRanges.fitPeaks(spectrum, ereticRangePPM, 1, 0., true,false);
		
		// Only the first fitted peak is read; its elements 0, 1 and 2 are taken as amplitude,
		// position in points and width in points, and the amplitude is divided by the intensity
		// scale.
		double ereticAmplitude=peak.get(0)[0]/spectrum.getIntensityScale();
		double ereticPeakPosition = peak.get(0)[1];
		double ereticPeakwidthPTS = peak.get(0)[2];
		
		AppLog.log("eretic amplitude (SI)= "+ ereticAmplitude );		
		AppLog.log("eretic center ((PPM)= "+spectrum.pointToPpm(ereticPeakPosition) );
		AppLog.log("eretic width (PTS)=" + ereticPeakwidthPTS + " (" +  ereticPeakwidthPTS/spectrum.getPointsPerHz() +" Hz)" );
		
		// area of a Lorentzian: pi/2 * amplitude * width
		double areaVoigtLargeArgument= Math.PI/2.*ereticAmplitude*ereticPeakwidthPTS ; 

		// The quadrature sum areaDEL is only logged beside the fitted area as a cross-check; the
		// factor uses the pi/2 form, which equals a Lorentzian's area when width is the full width
		// at half maximum.
		AppLog.log("eretic area (auto)= "+ areaVoigtLargeArgument );				
		AppLog.log("eretic area (sum points)= "+ areaDEL/spectrum.getIntensityScale() );
		
		AppLog.log("ref peak area "+ereticRefPeak.toString()+ "fit area= "+ereticRefAreaFit );
		
		// The model's penalty factor carries the Eretic concentration here, as the report header
		// labels it. Example: reference area 2000, amplitude 100 and width 4 points give an Eretic
		// area of about 628.3; the ratio 3.183 times 5 mM, divided by 3 protons, is about 5.31.
		double correctionFactor=(ereticRefAreaFit/areaVoigtLargeArgument) * model.getFitParams().getPenaltyFactor()/ereticRefClusterFit.getProtonCount();
		
		AppLog.log("correctionFactor= " + correctionFactor );
		AppLog.log("------------------------------------------");
		return correctionFactor;
	}
	
	
	
	/**
	 * Fits a CSI line width from one reference cluster and writes it into the spectrum's
	 * processing, rescaling the line broadening to match. Returns without change when the profile
	 * lacks the reference compound.
	 */
	private void optimizeCsiLinewidth(Spectrum spectrum, MetaProfile profile, BatchEditModel model, 
																			CompoundParams refClusterFit, PeakId refpeak)
	{
		checkNotNull(model);
		checkNotNull(spectrum);
		if (!profile.contains(refClusterFit.getCompoundId()))
			return;
		
		AppLog.log("optimizing the CSI linewidth using "+refpeak.toString());
		// Works on a copy of the reference parameters and a processed copy of the spectrum; the
		// passed spectrum is changed only at the end, through its processing.
		CompoundParams profileRef = new CompoundParams(refClusterFit);
		profileRef.setSpectrum(spectrum);
		profileRef.applyProfile(profile);
		
		Spectrum spectrumReal = new Spectrum(spectrum);
		spectrumReal.process(false,true);
		
		double[] del=spectrum.getData().clone();
				
		Double fitCSIlinewidth;
		
		// The method is chosen from the width expression of peak 0 of the cluster: if its text
		// mentions pphz or ppsw, CsiLineWidthFitter fits the whole cluster and its first width in
		// Hz is converted to points.
		if(	profileRef.getWidthExpression(refpeak.getClusterIndex(), 0).toString().contains("pphz")  ||
			profileRef.getWidthExpression(refpeak.getClusterIndex(), 0).toString().contains("ppsw") )
		{
			AppLog.log("the ref cluster uses formuleas. using method 1");
			CsiLineWidthFitter method= new CsiLineWidthFitter();
			double[] refLinewidthsHz = method.fitLineWidths(profileRef,refpeak.getClusterIndex(),spectrum,null,null);
			AppLog.log("fit CSI linewidth (Hz)= " + refLinewidthsHz[0] );
			fitCSIlinewidth = refLinewidthsHz[0] * spectrum.getPointsPerHz();
			
		} else {
			AppLog.log("the ref cluster does not use formuleas. using method 2");
			// get the CSI lw by fitting Lorentzian functions on the peaks of the reference cluster
			
			double rangeMin=profileRef.getClusterCenter(refpeak.getClusterIndex())-0.005;
			double rangeMax=profileRef.getClusterCenter(refpeak.getClusterIndex())+0.005;			
			// The Lorentzian fit window spans 0.005 on each side of the cluster center, in the
			// units getClusterCenter returns.
			DoubleRange ranges= new DoubleRange(rangeMin,rangeMax);
			
			// initial guesses: amplitude, center and width of each peak of the cluster
			ArrayList<PeakShape> guessPeaks = Lists.newArrayList();			
			// Starting guesses per peak: amplitude is the data interpolated at the peak's point
			// position, floored at 0; width is the profiled peak width times the copy's line-width
			// scale.
			PeakInterpolator interpolator=new PeakInterpolator(del);
			profileRef.forEachPeak(refpeak.getClusterIndex(), ctr -> {

				double rangeCtr = profileRef.getPeakPosition(refpeak.getClusterIndex(), ctr);
				double initCenterPts = spectrumReal.convert(Units.PPM, Units.PTS, rangeCtr);
				double initAmpValu=Math.max(0., interpolator.valueAt(initCenterPts));
			
				guessPeaks.add(
					PeakShape.of(initAmpValu,initCenterPts,profileRef.getPeakWidth(refpeak.getClusterIndex(), ctr)*spectrumReal.getLineWidthScale())
				);
			});
					
			// The fit uses spectrumReal for unit conversion but del, the processed data of the
			// passed spectrum, as the values to fit.
			List<PeakShape> fit_profile = LorentzianFitter.fit(spectrumReal,del,ranges,guessPeaks,null,null );
			
			// parameters to calculate offset		
			Map<String,Double> enclosingUnitFormulaeCSI = new HashMap<>();
			enclosingUnitFormulaeCSI.put("pphz",1.);
			enclosingUnitFormulaeCSI.put("ppsw",1.);				
			
			double[] LWlist=new double[fit_profile.size()];
			double[] CSILWlist=new double[fit_profile.size()];
			
			// Fitted peaks are paired with cluster peaks by index, and widths are turned into Hz
			// by dividing by points per Hz. If an expression fails to evaluate, the exception is
			// logged and that entry stays 0.0, which still enters the mean.
			for (int iii=0; iii < fit_profile.size(); ++iii)
			{
				LWlist[iii]=fit_profile.get(iii).width/spectrumReal.getPointsPerHz();				
				Expression prefactorCSIcontrib = profileRef.getWidthExpression(refpeak.getClusterIndex(), iii);						
				try {
					double offsetLW=prefactorCSIcontrib.evaluate(enclosingUnitFormulaeCSI)-1.;
					CSILWlist[iii]=LWlist[iii]-offsetLW;					
					AppLog.log("peak " + iii+" fit lw (Hz)= " + LWlist[iii] + "\toffset lw (Hz)= " + offsetLW + "\tpred CSI lw(Hz)= "+CSILWlist[iii]);
					} catch(ExpressionException e)
					{
						AppLog.logException(e);	
					}
			}
		
		// The mean over fitted peaks, in Hz, is converted to points to become the CSI width.
		double averageCSILW=ArrayMath.mean(CSILWlist);
		AppLog.log("average= " + averageCSILW+"\n");
		fitCSIlinewidth=averageCSILW * spectrum.getPointsPerHz();
		}

		// Three steps, each built on the processing just set. Broadening is divided by fitted
		// width over reference width: a fit of 6 points against a reference of 4 gives 1.5, so a
		// broadening of 0.3 becomes 0.2.
		double oldLbBound=spectrum.getProcessing().getLineBroadening() ;
		double scalingFactor=fitCSIlinewidth/spectrum.getProcessing().getReferenceLineWidth();			
		spectrum.setProcessing(spectrum.getProcessing().withCsiEnabled(true));
		spectrum.setProcessing(spectrum.getProcessing().withCsiLineWidth(fitCSIlinewidth));
		spectrum.setProcessing(spectrum.getProcessing().withLineBroadening(oldLbBound/scalingFactor));
	}
	
	/**
	 * Shifts the spectrum so that the reference peak lands on the position chosen in the model,
	 * or on its profiled model position when no position was chosen.
	 */
	private void alignSpectrum(MetaProfile profileSource, Spectrum spectrum, BatchEditModel model, CompoundParams refClusterFit, PeakId refPeak)
	{
		checkNotNull(profileSource);
		checkNotNull(model);
		checkNotNull(spectrum);
		// Returns without change if the profile lacks the reference compound. The passed
		// parameters, the project's selected compound, are then bound in place to this spectrum
		// and profile.
		if (!profileSource.contains(refClusterFit.getCompoundId()))
			return;
		
		refClusterFit.setSpectrum(spectrum); 
		refClusterFit.applyProfile(profileSource);
		
		// the center of the reference cluster
		double refPeakPosition=refClusterFit.getClusterCenter(refPeak.getClusterIndex()); 
		// Removing the profile's shift for the reference peak gives its untransformed model
		// position. Example: center 3.050 with a shift of 0.020 gives 3.030; with no target,
		// shiftPpm is -0.020, so the spectrum moves back by the shift the profile had applied.
		Double refModelPosition=refPeakPosition - profileSource.getTransform(refPeak).getShift();		
		Double wantedFrequencyPPM = model.getTargetPositionPpm();
		if (wantedFrequencyPPM==null) {
			AppLog.log("the user chose to have no transform ");
			wantedFrequencyPPM = refModelPosition; 
		}
		else {
			AppLog.log("the user chose a fix position: "+ wantedFrequencyPPM + " PPM");
		}			
		AppLog.log("wantedFrequencyPPM= "+wantedFrequencyPPM);
											
		//---- align the spectrum ---------		
		double shiftPpm = wantedFrequencyPPM-refPeakPosition;
		// The profile's transforms are shifted with the spectrum, relative to the spectrum's
		// reference, so the profiled peaks follow the data.
		profileSource.applyTransforms(SpectrumShift.computeShiftTransforms(spectrum, profileSource,spectrum.getReferenceSettings().getReference(),shiftPpm));
		
	    // The same shift in points is added to the frequency offset: at 600 points per ppm, -0.020
	    // ppm adds -12 points.
	    final double shiftInPts = spectrum.getPointsPerPpm() * shiftPpm;
	    
	    // Shift the current frequency offset
	    final double currFreqOffset = spectrum.getProcessing().getFrequencyOffset();	    	      
	    spectrum.setProcessing( spectrum.getProcessing().withFrequencyOffset(currFreqOffset + shiftInPts));	 
	}
	
	
	/**
	 * Method that does the actual work. This method performs the task using the specified model
	 */
	@SneakyThrows
	private void runBatchOperation(BatchEditModel model,BatchActionTracker tracker)
	{
		// @SneakyThrows lets checked exceptions, such as an interrupt during the sleep before the
		// best-file copy, escape undeclared; run catches them and reports the batch as stopped
		// part way.
		checkNotNull(model);
		checkNotNull(tracker);

		Set<Path> paths = model.getSpectrumPaths();		
		// For autofit, each file counts 2 steps for the initial fits plus one per internal loop of
		// each round. Example: 3 files, 4 rounds and 5 loops give 3 × (2 + 20) = 66; every other
		// action counts one step per file.
		int numSpectraToProcess = model.getActionType() == BatchEditModel.ActionType.AUTO_FIT ? paths.size()*(2+model.getMonteCarloSettings().getRounds()*model.getMonteCarloSettings().getInternalLoops()) : paths.size();
		ProgressCounter progressBar = new ProgressCounter(tracker.getProgressTarget(), numSpectraToProcess);
		
		// failures and numSuccess feed the summary; a file that ends neither way, such as an
		// autofit file with nothing to fit, is reported as skipped.
		Set<Path> failures = new HashSet<>();		
		int numSuccess = 0;
		// Compound parameters loaded from the libraries, shared by every file of this batch; a
		// compound is loaded again only if an earlier load left it absent.
		Map<CompoundId,CompoundParams> compoundPeakMap= new HashMap<>();
		long startTime = System.currentTimeMillis();
		
		// keep only the transform overrides of the compounds chosen in the wizard
		overwriteTransformMap = model.getOverwriteTransforms();
		
		AppLog.log("before filtering, overwriteTransformMap has size "+overwriteTransformMap.size());
		// Keys are cast to PeakId and kept only when their compound is among the model's override
		// compounds; a key of another type would throw ClassCastException.
		overwriteTransformMap = ((Map<?, ?>) overwriteTransformMap).entrySet().stream().filter(e -> model.getOverwriteCompounds().contains( ((PeakId) e.getKey()).getCompoundId() )
				).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue ) );
		
		AppLog.log("after filtering, overwriteTransformMap has size "+overwriteTransformMap.size());
		
		int count = 0;
		int loaded = 0;
		String delayMessage="";
		
		// compound parameters of the source and target packs, filled on the first file
		HashMap<CompoundId,CompoundParams> sourceCompParams = new HashMap<>();
		HashMap<CompoundId,CompoundParams> targetCompParams = new HashMap<>(); 
		
		
		// Autofit reserves CPUs before the file loop. The count already in use is read for the
		// log, this run's share is the lower of the available CPUs and the Monte Carlo maximum,
		// and compute adds that share to nCPUsInUse, taking a missing value as 0. Example: 8
		// available CPUs and a setting of 4 reserve 4.
		if(model.getActionType() == BatchEditModel.ActionType.AUTO_FIT) {
			final Properties propertyList = System.getProperties();
			AppLog.log(MessageUtils.banner("CPU INFORMATION"));
			
			int totalCpusUsedSoFar= Integer.parseInt(propertyList.getProperty("nCPUsInUse","0"));
			AppLog.log("number of CPUs already running= " + totalCpusUsedSoFar);
			
			int hardwareMaxAvailableCPUs= SystemInfo.getAvailableCpus();
			AppLog.log("hardware max number available CPUS= " + hardwareMaxAvailableCPUs);
			
			// the number of CPUs for this process cannot exceed the ones available on the hardware or
			//  requested by the user, whichever is lower
			parallelCpus=Math.min(hardwareMaxAvailableCPUs,model.getMonteCarloSettings().getMaxCpus());
			
			AppLog.log("nParallelCPUs_ set to min("+hardwareMaxAvailableCPUs+","+model.getMonteCarloSettings().getMaxCpus()+")");
				
			propertyList.compute("nCPUsInUse", (k, v) -> Integer.toString(Integer.parseInt(v == null ? "0" : v.toString())+parallelCpus));
		
			AppLog.log("nCPUsInUse in property= " + propertyList.getProperty("nCPUsInUse") );
			AppLog.log(MessageUtils.banner("Parallel job CPU info"));			
		}
		
		// loop for each file
		for(Path path : paths)
		{
			// count numbers every path; loaded counts only files that read. loaded == 1 marks the
			// first readable file, which creates the reports and reads the packs.
			++count;
			// With several paths the tracker shows the counted form of the operation's text,
			// filled with this file's number and the total, e.g. 3 of 10.
			if(paths.size() > 1)
			{
				switch(operation) {
				case AUTOFIT:
					delayMessage=Messages.batchAutoFitDelayDialogText$;
					break;
				case LEGACY_AUTOFIT:
					delayMessage=Messages.batchAutoFitDelayDialogText$;
					break;
				case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
					delayMessage=Messages.batchLinearFitDelayDialogText$;
					break;
				case CONCENTRATION_FIT:
					delayMessage=Messages.batchLinearFitDelayDialogText$;					
					break;
				case LOCK_SELECTED_COMPOUNDS:
					delayMessage = Messages.batchLockSelectedCompoundsDialogText$;
					break;
				case UNLOCK_SELECTED_COMPOUNDS:
					delayMessage = Messages.batchUnLockSelectedCompoundsDialogText$;
					break;
				case LOCK_SELECTED_CLUSTERS:
					delayMessage = Messages.batchLockSelectedClustersDialogText$;
					break;
				case UNLOCK_SELECTED_CLUSTERS:
					delayMessage = Messages.batchUnlockSelectedClustersDialogText$;
					break;
				case COMPOUND_SNAPPING:
					delayMessage = Messages.batchCompoundSnappingDelayDialogText$;
					break;
				case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
					delayMessage = Messages.batchCompoundSnappingDelayDialogText$;
					break;
				case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
					delayMessage = Messages.batchCompoundSnappingDelayDialogText$;
					break;
				case SPECTRAL_ALIGNMENT:
					delayMessage = Messages.batchSpectralAlignmentDelayDialogText$;
					break;
				case EDIT:
					delayMessage=Messages.batchEditDelayDialogText$;
					break;
				case PROFILE_IMPORT:
					delayMessage=Messages.batchImportDialogText$;
					break;
				case CSI_FROM_CLUSTER_FIT:
					delayMessage="Batch CSI line width determination ....<->>Batch CSI line width determination for %d of %d spectra";
					break;
				case ERETIC_CORRECTION_FACTOR:
					delayMessage="Eretic Concentration Correction Factor ....<->>Eretic Concentration Correction Factor for %d of %d spectra";
					break;
				case UPDATE_PROFILE_NEWLIB:
					delayMessage="Profile updating ....<->>Profile updating for %d of %d spectra";
					break;
				default:
					break;
				}								
				tracker.setMessage(Messages.printf(Messages.plural(delayMessage), count, paths.size()));
			}
			
			boolean success = true;
			CnxDocument cnxObj = null; 
			
			// check if the file is a regular cnx
			if(CnxFiles.validate(path) != Status.SUCCESS)
				success = false;
			
			// load the file
			if(success)
			{
				cnxObj = CnxFiles.read(path);
				success = (cnxObj != null);
			}
			
			// execute the action on the spectrum and profile
			if(success)
			{
				AppLog.log(" ... processing " + path.toString());
				++loaded;
				// The spectrum is built from the file's data and processed before any action; its
				// acquisition info drives the compound preload, which honors the tracker's cancel
				// token.
				Spectrum spectrum = new Spectrum(cnxObj.getSpectrumData());
				spectrum.process(false, true);				

				// preload the compound data needed for this spectrum
				CompoundCache.preloadCompounds(spectrum.getAcquisitionInfo(), tracker.getCancelToken(), null);
				
				// Dispatch is on the model's action type. Most branches change cnxObj's profile in
				// place, or replace cnxObj, and the save after the switch writes it back over the
				// input path.
				switch (model.getActionType())
				{
					// Legacy Autofit
					case LEGACYAUTO_FIT:
						runCompoundBatch(cnxObj.getProfile(), spectrum, model, tracker, compoundPeakMap);
						break;

					// Complete autofit for one file: select compounds, fit them one by one and
					// then linearly to get a start profile, and run the Monte Carlo rounds on a
					// pool of parallelCpus threads. Each round writes its own _N.cnx and
					// _round_N.txt beside the input. This branch appends one report row per round
					// and copies the lowest-chi round to _best.cnx; the input file is not
					// rewritten.
					case AUTO_FIT:
						{
				            Path outputFilePath = model.getOutputPath();
				            // The report is CSV when the output path matches the CSV file type,
				            // otherwise tab-separated.
				            TabularWriter.Format exportFormat=FileType.CSV.matches(outputFilePath) ? TabularWriter.Format.CSV : TabularWriter.Format.TSV; 
				            																
				            // prepare the report with only the column headers
				    		boolean reportOpened = false;
				            // The report file is created and its header written only for the first
				            // path that loads. Later paths append to it, so the order of the set of
				            // paths decides which file starts the report.
				            if( loaded==1  )
				            {
				            	// Files.newOutputStream creates or truncates, so a report from an
				            	// earlier batch is replaced; the rows below are added through a
				            	// FileOutputStream opened in append mode.
				            	try (OutputStream filterOutputWriter = Files.newOutputStream(outputFilePath);
				                		TabularWriter outputWriter =
			                                        TabularWriter.open(
			                                            filterOutputWriter,
			                                            exportFormat,
			                                            AppPreferences.getBoolean("platform.output.tabular.writebom"));)
				            	{
					    			reportOpened = true;						
									outputWriter.writeCell(Messages.exportPDataDateOutput$);
									outputWriter.writeCell( new Date().toString() );
									outputWriter.endRow();
									
				            		outputWriter.writeCell("Input Filename");
				            		outputWriter.writeCell("Fit round");									
				            		outputWriter.writeCell("Output Filename");
				            		outputWriter.writeCell(  "Chi2" );
				            		outputWriter.writeCell("Comment");
				            		
									outputWriter.endRow();
				            	} catch (IOException e)
				            	{
				            		AppLog.logError( "ERROR: unexpected problem exporting "+outputFilePath, e );
				            		// On a header write failure success is set false and the
				            		// partly written report is deleted.
				            		success=false;
				            	} finally {
				        			if ( !success && reportOpened )
				        				{
				        						FileUtils.deleteQuietly( outputFilePath );
				        				}
				        			}
				            }
							
				            tracker.setMessage(
				            	"Batch Fitting\n"+ FileUtils.ellipsize( path.toString(), 200, Font.font( DimensionScaler.FONT_FAMILY))+
				            	"(" +  count + " of " + paths.size() + ")\n"+
				            	"Initial Setup....");
				            
				            // Slot r of bestMonteCarloChi holds round r's best chi. Slot 0 is
				            // never written and stays infinite, so the minimum taken later comes
				            // from the rounds.
				            int monteCarloMaxItr = model.getMonteCarloSettings().getRounds();
							
				    		AppLog.log("monteCarloMaxItr= "+monteCarloMaxItr);
							double[] bestMonteCarloChi = new double[monteCarloMaxItr+1];
							for (int idx=0; idx <=monteCarloMaxItr; ++idx)
								bestMonteCarloChi[idx]=Double.POSITIVE_INFINITY;						
							
							MetaProfile fileProfile = cnxObj.getProfile();	
							
							// apply limitations imposed in the batch wizard
							fileProfile.applyCompoundFilter(Collections2.transform(model.getCompounds(),CompoundId::getFileName) );

							AppLog.log( "the original metaprofile of the file has " + fileProfile.getCompounds().size() + " members");
							
					        final List<CompoundId> compoundFits = Lists.newArrayList();
							// Selection runs on the FX thread, and this thread waits for it. A
							// chosen compound is replaced by the default library's version with
							// the same file name and dropped if the library has none; with
							// skipping on, compounds already in the file profile are left out.
							// With all profiled compounds, the file's compounds are taken and
							// those the library lacks are removed.
							FxUtils.runAndWait(() -> {							
								CompoundLibrary libraries = CompoundLibraries.getDefaultLibrary();
								
								if( !model.isAllProfiledCompounds() ) {
									AppLog.log( "user has choosen a source of compounds containing "+ model.getCompounds().size()+" compounds");
																			
									for( CompoundId comp : model.getCompounds()) {
										CompoundId compLibVersion=libraries.find(comp.getFileName());
										if (compLibVersion != null)	{
											
											if( !model.isSkipProfiledCompounds() ) {
												compoundFits.add(compLibVersion);
											}  
											else if (!fileProfile.contains(compLibVersion)) {
												compoundFits.add(compLibVersion);
											}
										}
										else {
											AppLog.log( "Warning: compound "+comp.getName()+"is absent from the libraru ");
										}
									}
								} else
								{
									AppLog.log( "user has choosen to autofit everything in the file");
									compoundFits.addAll(fileProfile.getCompounds());
									
									compoundFits.removeIf(comp -> libraries.find( comp.getFileName() )==null );
								}
							});	
					        
					        // continue ends this file before the save, the progress step and the
					        // counters, so the summary reports it as skipped.
					        if (compoundFits.isEmpty())
					        {
					        	// nothing to do
					        	AppLog.log("Skipping this file because there is nothing to fit");
					        	continue;
					        }
					        
							AppLog.log( compoundFits.size() + " compounds will be autofit");
							
							// load compounds from the library
					        loadCompounds(compoundFits, compoundPeakMap);

							// apply the transform overrides
							if (overwriteTransformMap!=null)
							{
								TransformOverrides.apply( overwriteTransformMap, compoundPeakMap );															
							}
							
							// Every cached parameter set, not only the fitted ones, is bound to
							// this file's spectrum and profile.
							compoundPeakMap.forEach((k,v) -> {v.setSpectrum(spectrum);v.applyProfile(fileProfile);});

							// *********** OPTIMIZATION PROCEDURE FOR THIS FILE ****************						
							
							AppLog.log(MessageUtils.banner("OPTIMIZATION"));
							AppLog.log( "the original metaprofile in the file has " + fileProfile.getCompounds().size() + " members.");
							// backgroundProfile holds everything except the fitted compounds. It acts
							// as the fixed background and is later the base of each saved result.
							MetaProfile backgroundProfile = new MetaProfile(fileProfile);
							
							for (CompoundId comp : compoundFits) {
								backgroundProfile.removeCompound(comp);
							}							
							AppLog.log( "the subtraction metaprofile used for optimization has " + backgroundProfile.getCompounds().size() + " members.");

							// The fitter is prepared with the compound map and the background
							// profile before any fit of this file.
							CompoundFitter.prepare(spectrum,new SnapFitter.Params(null,tracker.getCancelToken(),compoundPeakMap,null,null,backgroundProfile,null));
							
				            final int sNumDataPoints = spectrum.getPointCount();
							
							// delFactorArray is 1 at points inside an inclusion region and outside
							// every simplified del range, else 0; the rounds multiply their
							// residuals by it. Bounds are cut to whole points and clamped to the
							// data: a region mapping to points 1200.7 through 9800.3 marks 1200
							// through 9800.
							double[] inclusionFactor = new double[sNumDataPoints];
							double[] exclusionFactor = new double[sNumDataPoints];
							double[] delFactorArray= new double[sNumDataPoints];
							
							ConcLinearFitParams linearFitParams_  =
									ConcLinearFitParams.copy(model.getFitParams());
							
							for ( DoubleRange rangeInc : linearFitParams_.getInclusionRegions()) {
								// the range is in PPM
								// hack that takes the integer part of the range
								for ( int i=Math.max(0,(int)spectrum.ppmToPoint( rangeInc.getMin() ) );  
											i<=Math.min( (int)spectrum.ppmToPoint( rangeInc.getMax() )  ,sNumDataPoints-1); ++i)
									inclusionFactor[i]=1.;
							}
							
							
							ArrayMath.fill(exclusionFactor, 1.);
							
							Collection<DoubleRange> simplifiedDelRange = SpectralRanges.getSimplifiedDelRanges(spectrum); 
							// The same del ranges are also added as exclusion regions to the
							// copied fit parameters that the rounds use.
							linearFitParams_.addExclusionRegions(simplifiedDelRange);
							
							AppLog.log("simplifiedDelRange= " + simplifiedDelRange);
							for ( DoubleRange delRange : simplifiedDelRange) {							
								for ( int i=Math.max(0,(int)spectrum.ppmToPoint( delRange.getMin() ) );  
											i<=Math.min( (int)spectrum.ppmToPoint( delRange.getMax() )  ,sNumDataPoints-1); ++i)
								exclusionFactor[i]=0.;
							}
							
							for ( int i=0; i < sNumDataPoints; ++i)
								delFactorArray[i]=inclusionFactor[i]*exclusionFactor[i];
							
							// fittingProfile keeps only the compounds being fitted; startProfile
							// is the copy the initial fits write into and that each round starts
							// from.
							MetaProfile fittingProfile=new MetaProfile(fileProfile);
							backgroundProfile.getCompounds().forEach(compound -> fittingProfile.removeCompound(compound));							
							
							MetaProfile startProfile = new MetaProfile(fittingProfile);
							                            
			                AppLog.log(MessageUtils.bannerWith("initial calling ",'*'));
							
			                AppLog.log(MessageUtils.bannerWith("",'*')); 
							
				            // initial call to determine the initial conditions for the spectrum
							if(tracker.getCancelToken().isCancelled())
							{
								releaseCpus();
								setCancelled(true);
								break;
							}							
							// The initial sequential fit runs in selection order without the
							// penalized background; the linear fit then fills the concentrations
							// of clusters left unfitted.
							fitCompoundsSequentially(startProfile, fittingProfile, spectrum,tracker,compoundPeakMap,compoundFits,false);
							progressBar.increment();
							
							if(tracker.getCancelToken().isCancelled())
							{
								releaseCpus();
								setCancelled(true);
								break;
							}
							success = doLinearFitForCompleteAutoFit(
									startProfile,spectrum,model.getFitParams(),tracker,compoundPeakMap,new HashSet<>(compoundFits));
							progressBar.increment();
							
							if(tracker.getCancelToken().isCancelled())
							{
								releaseCpus();
								setCancelled(true);
								break;
							}							
		                    
			                tracker.setMessage(
				                    "Batch Fitting\n"+ FileUtils.ellipsize( path.toString(), 200, Font.font( DimensionScaler.FONT_FAMILY))+
				                    "(" +  count + " of " + paths.size() + ")\n "
				                      );
			                
						   // enter parallel MonteCarlo refinement rounds 
		            		AppLog.log("setting a threadpool with "+ parallelCpus +" cpus.");
		            		// One task per round, at most parallelCpus running at once. Each round
		            		// copies the spectrum and the compound parameters but shares
		            		// startProfile, fileProfile, the mask, the tracker, the progress
		            		// counter and the bestMonteCarloChi array, in which it writes only its
		            		// own slot.
		            		ExecutorService threadPool = Executors.newFixedThreadPool(parallelCpus);				            		

	                		List<Future<Boolean>>  processingResults = new ArrayList<>();
	                		
				            for ( int spectralRound = 1; spectralRound <= monteCarloMaxItr; ++spectralRound) 
				            {
		                		try {
				            			processingResults.add(
		                				threadPool.submit(
		                					this.new MonteCarloRound(path,spectrum,  
		                						spectralRound,  model,  linearFitParams_,  compoundPeakMap,  startProfile,
		                						delFactorArray,
		                						tracker,progressBar, 
									                fileProfile,
									                cnxObj.getHeader(), compoundFits,
									                bestMonteCarloChi )));
		                		} catch (Exception e)
		                		{
		                			AppLog.log("could not submit to threadpool "+e);
		                		}
				            }			
		                	
		                	AppLog.log("###### All tasks are submitted.");
	
		                	// Results are awaited in submission order; once the task is cancelled,
		                	// the remaining futures are cancelled with interruption instead. An
		                	// exception from a round is logged, not rethrown.
		                	for (Future<Boolean> processingResult: processingResults)
		                	{
		                		if( !isCancelled() ) {
		                			try { processingResult.get(); }
		                			catch (InterruptedException | ExecutionException e) {
		                				AppLog.logException(e);
		                				}
		                			}
		                		else
		                			processingResult.cancel(true);
		                		}
		                	
		                	AppLog.log("###### All tasks are completed.");
		                	threadPool.shutdown();

		                	// find the best chi
		                	double bestAutofitChi=bestMonteCarloChi[0];
		                	for (int spectralRound =1; spectralRound < bestMonteCarloChi.length; ++spectralRound)
		                		bestAutofitChi= Math.min(bestAutofitChi, 
		                								bestMonteCarloChi[spectralRound]);
		                	
				    		reportOpened = false;

	    				if (!tracker.getCancelToken().isCancelled()) {
	    	            	// Rows are appended only when not cancelled. Each names the input, the
	    	            	// round, the round's cnx, which is the input path with a trailing .cnx
	    	            	// in any case replaced by _N.cnx, and that round's chi.
	    	            	try (FileOutputStream filterOutputWriter = new FileOutputStream(outputFilePath.toFile(),true);
								TabularWriter outputWriter =TabularWriter.open(
		                            filterOutputWriter,
		                            exportFormat,
		                            false);)
	    	            	{
	    		    			reportOpened = true;					
		                		for (int spectralRound =1; spectralRound <= monteCarloMaxItr; ++spectralRound){
		                			String lineComment= bestMonteCarloChi[spectralRound] == bestAutofitChi ? " ** best" : "" ;
		                			outputWriter.writeCell(path.toString());
		                			outputWriter.writeCell(String.valueOf(spectralRound));					
					       			outputWriter.writeCell(String.valueOf(
					       					path.toString().replaceFirst("(?i)\\.cnx$","")+"_"+spectralRound +".cnx"));
		                			outputWriter.writeCell(String.valueOf(bestMonteCarloChi[spectralRound]));
		                			outputWriter.writeCell(lineComment);
					       			outputWriter.endRow();
					       		}
	    		            } catch (IOException e)
	    	            	{
	    	            		AppLog.logError( "ERROR: unexpected problem exporting "+outputFilePath, e );
	    	            		success=false;
	    	            	} finally {
	    	        			if ( !success && reportOpened )
	    	        				{
	    	        						FileUtils.deleteQuietly( outputFilePath );
	    	        				}
	    	        			}
					    		
				            // Finally copy the best candidate to new cnx filename
		            		TimeUnit.SECONDS.sleep(1);

				            boolean copyOperationSucceeded = false;
				    		
				            // The copy target is the input path with _best.cnx in place of the
				            // .cnx ending; an existing file there is replaced.
				            Path bestMonteCarloCnx = Paths.get( path.toString().replaceFirst("(?i)\\.cnx$","")+"_best.cnx");
				            
				    		AppLog.log("bestMonteCarloChi= "+bestAutofitChi);
		            		for (int spectralRound =1; spectralRound <= monteCarloMaxItr; ++spectralRound){
		            			AppLog.log("spectralRound "+spectralRound+" chiSq= " 
		            									+bestMonteCarloChi[spectralRound]);

		            			// Rounds are tried in order and the loop stops after the first
		            			// successful copy, so on a tie the lowest round wins. A failed
		            			// copy marks the file failed, releases the CPUs and cancels the
		            			// task, which ends the batch after this file.
		            			if ( bestMonteCarloChi[spectralRound] == bestAutofitChi ) {

		    		            	try
			    		            {					            	
						            	Path tempPath = Paths.get( path.toString().replaceFirst("(?i)\\.cnx$","")+"_"+spectralRound +".cnx");
						            	// copy the best round's file
						            	AppLog.log( "copying "+ tempPath.toString()+" to " + bestMonteCarloCnx.toString() );
						            	Files.copy( tempPath, bestMonteCarloCnx, StandardCopyOption.REPLACE_EXISTING);			            	
						            	copyOperationSucceeded = true;

								    } catch (IOException ioe)
								    {
								    	AppLog.logError("ERROR: can't copy or write file " + bestMonteCarloCnx, ioe);					       
						            	success = false;
								    	
								    }finally {
								    	if (!success) {
			    					    		AppLog.log("update nCpu from point 4");							
											releaseCpus();
											setCancelled(true);
								    	}
								    }
	    		            	}
		    				    if (copyOperationSucceeded)
		    				    	break;				            
		            			}
	    				}
				    	}
					break;
			
				// Edit actions change the file's profile in place and the save below writes it
				// back; CONC_LOCKS and TRANSF_LOCKS pass unlock false, so they lock.
				case CONC_LOCKS:
					lockCompoundConcentrations(cnxObj.getProfile(), model,false);
					break;
				case TRANSF_LOCKS:
					lockTransforms(cnxObj.getProfile(), model,false);
					break;
				case STAR:
					applyStar(cnxObj.getProfile(), model,false);
					break;
				case COLOR:
					applyColor(cnxObj.getProfile(), model,false);
					break;
				case PIN:
					applyPin(cnxObj.getProfile(), model,false);
					break;
				case SCALE_CONC:
					scaleConcentrations(cnxObj.getProfile(), model);
					break;
				case CLEAR:
					clearSettings(cnxObj.getProfile(), model);
					break;
				// The import works on a processed copy of the spectrum, and the document is
				// rebuilt from that copy and the imported profile, so the saved file holds the
				// processed copy.
				case IMPORT_PROFILE:
					{
					Spectrum spectrumCopy = new Spectrum(spectrum);
					
					MetaProfile profileCopy = cnxObj.getProfile(); 
					spectrumCopy.process(false, true);
					
					MetaProfile profileOther = ProfileImport.importProfile(model, profileCopy, spectrumCopy);
					cnxObj = new CnxDocument(cnxObj.getHeader(), spectrumCopy, profileOther);
					break;
					}
				// Both linear-fit action types share one routine, which reads the operation to
				// decide where the compounds come from.
				case LINEAR_FIT_SELECTED:
				case LINEAR_FIT:
					success = runConcentrationFit(cnxObj.getProfile(), spectrum, model, tracker, compoundPeakMap);
					break;
				case SNAP_COMPOUNDS:
				case SNAP_SELECTED_CLUSTERS:
				case SNAP_SELECTED_COMPOUNDS:				
					runCompoundSnapping(cnxObj.getProfile(), spectrum, model, tracker, compoundPeakMap);
					break;
				case UNLOCK_SELECTED_CLUSTERS:
					lockTransforms(cnxObj.getProfile(), model,true);
					break;
				case LOCK_SELECTED_CLUSTERS:
					lockTransforms(cnxObj.getProfile(), model,false);
					break;
				case UNLOCK_SELECTED_COMPOUNDS:
					lockCompoundConcentrations(cnxObj.getProfile(), model,true);
					break;
				case LOCK_SELECTED_COMPOUNDS:
					lockCompoundConcentrations(cnxObj.getProfile(), model,false);
					break;	
				// Alignment needs the project's selected compound in the file's profile. The
				// shifted copy of the profile and the spectrum with its new frequency offset
				// replace the document; files without that compound are failures.
				case ALIGN_SPECTRA:
					
					if( (cnxObj.getProfile()).contains(project.getProfilerState().getSelectedCompound()) ) {
						MetaProfile profileSource = new MetaProfile(cnxObj.getProfile());
						alignSpectrum(profileSource, spectrum, model,project.getProfilerState().getSelectedCompoundParams(),project.getProfilerState().getSelectedPeak());
					    cnxObj = new CnxDocument(cnxObj.getHeader(), spectrum, profileSource);
						success = true;
					} else success = false;
					break;
				// As with alignment, the selected compound must be profiled; the document is
				// rebuilt with the spectrum whose processing now holds the CSI width.
				case CSILW_FROM_CLUSTER:
					if( (cnxObj.getProfile()).contains(project.getProfilerState().getSelectedCompound()) ) {
						optimizeCsiLinewidth(spectrum, cnxObj.getProfile(), model,project.getProfilerState().getSelectedCompoundParams(),project.getProfilerState().getSelectedPeak());
						cnxObj = new CnxDocument(cnxObj.getHeader(), spectrum, cnxObj.getProfile());
						success = true;
					} else success = false;					
					break;
				case ERETIC_CORRECTION_FACTOR:
					{
		            // One report row per file; the report is created with a three-row header on
		            // the first loaded file. The factor is computed only when the selected
		            // compound is profiled: null then means not profiled, 0 means not determined.
		            Path outputFilePath = model.getOutputPath();
					TabularWriter.Format exportFormat=FileType.CSV.matches(outputFilePath) ? TabularWriter.Format.CSV : TabularWriter.Format.TSV; 
		    		boolean reportOpened = false;

		            if( loaded==1 )
		            {
		            	try (OutputStream filterOutputWriter = Files.newOutputStream(outputFilePath);
		                		TabularWriter outputWriter =
	                                        TabularWriter.open(
	                                            filterOutputWriter,
	                                            exportFormat,
	                                            AppPreferences.getBoolean("platform.output.tabular.writebom"));)							               
			            	{
				    		reportOpened = true;						
							outputWriter.writeCell(Messages.exportPDataDateOutput$);
							outputWriter.writeCell( new Date().toString() );
							outputWriter.endRow();
							
		            		outputWriter.writeCell("Eretic peak concentration (mM)");
		            		outputWriter.writeCell( String.valueOf(model.getFitParams().getPenaltyFactor()) );						
		            		outputWriter.endRow();
		            		
		            		outputWriter.writeCell("Reference peak:");
		            		outputWriter.writeCell("cluster "+project.getProfilerState().getSelectedPeak().getClusterIndex()+" of "+project.getProfilerState().getSelectedPeak().getCompoundId().getName());		            		
							outputWriter.endRow();
							
		            		outputWriter.writeCell("Input Filename");
		            		outputWriter.writeCell("Correction Factor");
											
							outputWriter.endRow();

		            	} catch (IOException e)
		            	{
		            		AppLog.logError( "ERROR: unexpected problem exporting "+outputFilePath, e );
		            		success=false;
		            	} finally {
		        			if ( !success && reportOpened )
		        				{
		        						FileUtils.deleteQuietly( outputFilePath );
		        				}
		        			}
		            }
		            
					Double ereticFactor=null;
					if( (cnxObj.getProfile()).contains(project.getProfilerState().getSelectedCompound()) )
					{				
						ereticFactor = computeEreticCorrectionFactor(spectrum, cnxObj.getProfile(),model,project.getProfilerState().getSelectedCompoundParams(),project.getProfilerState().getSelectedPeak());
						cnxObj = new CnxDocument(cnxObj.getHeader(), spectrum, cnxObj.getProfile());
						// ereticFactor is never null inside this branch, so the unboxing here
						// always has a value.
						if (ereticFactor != 0.)
							success = true;
						else 
							success=false;
					} else success = false;
										
					// append this spectrum's result to the report
		    		reportOpened = false;
		    		// exportFailed, not success, decides the deletion here, so a file that only
		    		// lacked the reference peak does not remove the report.
		    		boolean exportFailed = false;
				    	try (FileOutputStream filterOutputWriter = new FileOutputStream(outputFilePath.toFile(),true);
				    			TabularWriter outputWriter = TabularWriter.open(
					                            filterOutputWriter,
					                            exportFormat,
					                            false)
				    			)
				    	{
			    			reportOpened = true;								
							outputWriter.writeCell(path.toString());
							if (ereticFactor != null){
								if (ereticFactor != 0.)
									outputWriter.writeCell(String.valueOf(ereticFactor));
								else outputWriter.writeCell("could not be determined");
							}
							else outputWriter.writeCell("reference peak not profiled");
							outputWriter.endRow();
				    	} catch (IOException e)
		            	{
		            		AppLog.logError( "ERROR: unexpected problem exporting "+outputFilePath, e );
		            		success=false;
		            		exportFailed=true;
		            	} finally {
		        			if ( exportFailed && reportOpened )
		        				{
		        						FileUtils.deleteQuietly( outputFilePath );
		        				}
		        			}			                		
					break;	
					}
					
				case UPDATE_CNX_TO_NEWLIB:
					{
					// The source and target packs are read once, on the first path that loads,
					// and the two maps are reused for every later file.
					if(loaded==1) {
						List<CompoundParams> packSource = CompoundPacks.readCompounds( model.getSourcePackPath() );
						AppLog.log("size of source compound pack= "+packSource.size());
						List<CompoundParams> packTarget = CompoundPacks.readCompounds( model.getTargetPackPath() );
						AppLog.log("size of targetCompoundList compound pack= "+packTarget.size());
						// Each source compound is paired with the first target whose file name
						// matches before the first underscore, ignoring case: Ala_01 pairs with
						// ala_07. Both maps are keyed by the source id; a source without a match
						// is logged and left out.
						packSource.forEach( compOLD -> { 
							CompoundParams compNEW = packTarget.stream().filter( x -> x.getFileName().
									split("_",2)[0].compareToIgnoreCase( compOLD.getFileName().split("_",2)[0] ) == 0 ).findFirst()
							.orElse(null);
							if (compNEW == null) {
								AppLog.log("warning: cannot find "+ compOLD.getFileName() + " in target pack");
							} else {
								String sameName = compOLD.getCompoundId().getName() == compNEW.getCompoundId().getName() ? "true" : "false";   
								sourceCompParams.put(compOLD.getCompoundId(), compOLD);
								targetCompParams.put(compOLD.getCompoundId(), compNEW);
								AppLog.log("associated "+compOLD.getFileName()+"\t"+compOLD.getName()+ " to "+compNEW.getFileName()+"\t"
																+compNEW.getName()+"\t"+sameName);
							}
							
						});
					}
					
					// The aligned profile holds only the paired compounds; an empty one fails the
					// file.
					MetaProfile profileAligned = alignAssociatedCompounds(spectrum, cnxObj.getProfile(),sourceCompParams,targetCompParams);
					
					success = ( profileAligned.size() != 0 );
					
					if( success ) {
					
					// the output path is the folder chosen for the updated cnx files
					CnxDocument aligned_CnxObj = 
							new CnxDocument(cnxObj.getHeader(), spectrum, profileAligned);
					
					// The updated document goes to the model's output folder under the input's
					// file name, so the input file is left as it was; this action is excluded from
					// the save below.
					Path modifiedPath=model.getOutputPath().resolve(FileUtils.getFileName(path));
					
					CnxFiles.write( 
															modifiedPath,
															aligned_CnxObj);
					}
					break;
					}
								
				default:
					break;
				}
			}

			
			// stop because the operation was canceled (or a failed copy cancelled the task)
			if(tracker.getCancelToken().isCancelled() || isCancelled())
			{
				AppLog.log("update nCpu from point 5");							
				releaseCpus();
				setCancelled(true);
				break;
			}
			
			// save the file (auto-fit and library update write their own files)
			if(success && model.getActionType() != BatchEditModel.ActionType.AUTO_FIT 
					   && model.getActionType() != BatchEditModel.ActionType.UPDATE_CNX_TO_NEWLIB)
			{
				AppLog.log("success, saving " + path.toString());
				success = CnxFiles.write(path, cnxObj);
			}
			
			progressBar.increment();
			
			if(!success)
				failures.add(path);
			else
				++numSuccess;
		}

		// Releases the autofit reservation when the loop ends normally; the cancel paths have
		// released it already, and cpusReleased turns a repeat into a no-op.
		if (model.getActionType() == BatchEditModel.ActionType.AUTO_FIT )
		{
			releaseCpus();
		}
			
		AppLog.log( "Batch operation execution time in milliseconds: " + (System.currentTimeMillis() - startTime));
		
		// Counts are taken against every selected path, including unreadable ones.
		int numSpectra = model.getSpectrumPaths().size();
		String theMessage = "";
		switch(operation) {
			case AUTOFIT:
				theMessage=Messages.batchAutoFitFinishedDialogCompletedText$;
				break;
			case LEGACY_AUTOFIT:
				theMessage=Messages.batchAutoFitFinishedDialogCompletedText$;
				break;
			case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
				theMessage=Messages.batchLinearFitFinishedDialogCompletedText$;
				break;
			case CONCENTRATION_FIT:
				theMessage=Messages.batchLinearFitFinishedDialogCompletedText$;					
				break;
			case LOCK_SELECTED_COMPOUNDS:
				theMessage = "Finished locking concentration in one file.<->>Finished locking concentration in %d of %d files.";
				break;
			case UNLOCK_SELECTED_COMPOUNDS:
				theMessage = "Finished unlocking concentration in one file.<->>Finished unlocking concentration in %d of %d files.";
				break;
			case LOCK_SELECTED_CLUSTERS:
				theMessage = "Finished locking peak cluster positions in one file.<->>Finished locking peak cluster positions in %d of %d files.";
				break;
			case UNLOCK_SELECTED_CLUSTERS:
				theMessage = "Finished unlocking peak cluster positions in one file.<->>Finished unlocking peak cluster positions in %d of %d files.";
				break;
			case COMPOUND_SNAPPING:
				theMessage = Messages.batchCompoundSnapFinishedDialogCompletedText$;
				break;
			case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
				theMessage = Messages.batchCompoundSnapFinishedDialogCompletedText$;
				break;
			case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
				theMessage = Messages.batchCompoundSnapFinishedDialogCompletedText$;
				break;
			case SPECTRAL_ALIGNMENT:
				theMessage = Messages.batchAlignmentFinishedDialogCompletedText$;
				break;
			case EDIT:
				theMessage=Messages.batchEditFinishedDialogCompletedText$;
				break;
			case PROFILE_IMPORT:
				theMessage=Messages.batchImportProfileFinishedDialogCompletedText$;
				break;
			case CSI_FROM_CLUSTER_FIT:
				theMessage="Finished CSI line width determination in one file.<->>Finished CSI line width determination for %d of %d files";
				break;
			case ERETIC_CORRECTION_FACTOR:
				theMessage="Finished determination of Concentration Correction Factor for one file.<->>" +
						"Finished determination of Concentration Correction Factor for %d of %d files.";
				break;
			case UPDATE_PROFILE_NEWLIB:
				theMessage="Finished updating the profile in one file.<->>" +
						"Finished updating the profile for %d of %d files.";				
				break;
			default:
				break;
		}
		// Zero successes replace the text entirely; one uses the one-file form; more fill the
		// counted form with successes and total, e.g. for 7 of 10 files.
		if(numSuccess == 0)
			theMessage = Messages.batchNoFileProcessed$;
		else if(numSuccess == 1)
		{
			theMessage = Messages.singular(theMessage);
		}
		else if(numSuccess > 1)
		{
			theMessage = Messages.printf(Messages.plural(theMessage),numSuccess,numSpectra);
		}
		
		
		// For autofit and Eretic, the report's file name and a link to its folder are appended.
		if( operation == BatchOperation.AUTOFIT || operation == BatchOperation.ERETIC_CORRECTION_FACTOR)
		{
			theMessage+= "\nThe fit report "+ FileUtils.getFileName(model.getOutputPath());
			theMessage+= Messages.printf(" is available [%s| here]. ",model.getOutputPath().toAbsolutePath().getParent().toUri().toString());
		}
		
		// Skipped is total minus successes minus failures. Example: 10 paths, 6 successes and 3
		// failures leave 1 skipped, such as an autofit file with nothing to fit.
		int numSkipped = numSpectra - numSuccess - failures.size();
		if(numSkipped > 0)
		{
			theMessage += (numSuccess > 0) ? ( "\n" ) : "";
			theMessage += Messages.printf(Messages.pluralize(Messages.batchEditFinishedDialogSkippedText$, numSkipped > 1), numSkipped);
		}
			
		
		if(!failures.isEmpty())
		{
			if( operation == BatchOperation.SPECTRAL_ALIGNMENT)
			{
				theMessage += !theMessage.isEmpty() ? "\n\n" : "";
				// For alignment the failure text is filled with the selected compound's file name.
				theMessage += Messages.printf(Messages.batchAlignFinishedDialogFailedText$ , project.getProfilerState().getSelectedCompoundParams().getFileName() );
			}
			else
			{
				theMessage += !theMessage.isEmpty() ? "\n\n" : "";
				theMessage += Messages.batchEditFinishedDialogFailedText$;
			}
			
			Font font = Font.font( DimensionScaler.FONT_FAMILY);
			
			int displayedCount = 0;
			// Two paths are listed, except that exactly three failures are listed in full; beyond
			// that a line gives how many more. Example: 5 failures list 2 plus a line for 3 more;
			// 3 failures list all 3.
			for(Path path : failures)
			{
				++displayedCount;
				theMessage += "\n"+ "   " + FileUtils.ellipsize( path.toString(), 350, font) + "   ";
				
				// only display two failures
				if(displayedCount >= 2 && failures.size() != 3)
				{
					break;
				}
			}
			
			if(failures.size() > displayedCount)
				theMessage += "\n"+ "   " + Messages.printf(Messages.batchEditFinishedDialogFailedMoreText$ , failures.size() - displayedCount);
		}

		
		tracker.close();
		String title = "";
		
		switch(operation) {
			case LEGACY_AUTOFIT:
				title = Messages.batchAutoFitFinishedDialogTitle$;
				break;
			case AUTOFIT:
				title = Messages.batchAutoFitFinishedDialogTitle$;
				break;
			case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
				title=Messages.batchLinearFitFinishedDialogTitle$;
				break;
			case CONCENTRATION_FIT:
				title=Messages.batchLinearFitFinishedDialogTitle$;					
				break;
			case LOCK_SELECTED_COMPOUNDS:
				title = "Batch Locking of Concentration Completed";
				break;
			case UNLOCK_SELECTED_COMPOUNDS:
				title = "Batch Unlocking of Concentration Completed";
				break;
			case LOCK_SELECTED_CLUSTERS:
				title = "Batch Locking of Peak Cluster Positions Completed";
				break;
			case UNLOCK_SELECTED_CLUSTERS:
				title = "Batch Unlocking of Peak Cluster Positions Completed";
				break;
			case COMPOUND_SNAPPING:
				title = Messages.batchCompoundSnappingFinishedDialogTitle$;
				break;
			case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
				title = Messages.batchCompoundSnappingFinishedDialogTitle$;
				break;
			case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
				title = Messages.batchCompoundSnappingFinishedDialogTitle$;
				break;
			case SPECTRAL_ALIGNMENT:
				title = Messages.batchAlignmentFinishedDialogTitle$;
				break;			
			case EDIT:
				title=Messages.batchEditFinishedDialogTitle$;
				break;
			case PROFILE_IMPORT:
				title=Messages.batchProfileImportFinishedDialogTitle$;
				break;
			case CSI_FROM_CLUSTER_FIT:
				title="Batch CSI line width determination Completed";
				break;
			case ERETIC_CORRECTION_FACTOR:
				title="Batch determination of Eretic Concentration Correction Factor Completed";
				break;
			case UPDATE_PROFILE_NEWLIB:				
				title="Batch Profile Updating Completed";
				break;
			default:
				break;
		}
		// Warning style when any file failed, information style otherwise.
		Dialogs.showMessage(project.getWindow() ,
				theMessage,
				title,
				failures.isEmpty() ? Dialogs.INFORMATION : Dialogs.WARNING,
				 true);
	}
	
	/**
	 * Runs the legacy autofit on a profile with the compounds selected in the model.
	 */
	private void runCompoundBatch(MetaProfile profile, SpectrumData spectrum, BatchEditModel model,BatchActionTracker tracker,
																									Map<CompoundId,CompoundParams> compoundPeakMap)
	{
	
		// The profile passed is the file's own, so the compound filter and the legacy fit change
		// it in place for the later save.
		checkNotNull(profile);
		checkNotNull(model);
		checkNotNull(spectrum);
		profile.applyCompoundFilter(Collections2.transform(model.getCompounds(),CompoundId::getFileName)); 
		
		// Initialize list
		final Set<CompoundId> compoundFits = new HashSet<CompoundId>();
		// Chosen on the FX thread while this thread waits. A compound without a library version is
		// used as given; with all profiled compounds, the profile's ids are used as they are.
		FxUtils.runAndWait(() -> {
			CompoundLibrary libraries = CompoundLibraries.getDefaultLibrary();
			if( !model.isAllProfiledCompounds() ) {
				for(CompoundId comp : model.getCompounds()) {
					CompoundId comLibVersion=libraries.find(comp.getFileName());
					if (comLibVersion==null) {
						comLibVersion=comp;
					}
					// With skipping requested, only the compounds the profile lacks are added.
					if( !model.isSkipProfiledCompounds() || !profile.contains(comLibVersion)) {
						compoundFits.add(comLibVersion); 
					}  
				}
			} else
			{
				final SortedSet<CompoundId> profiledCompounds = profile.getCompounds();
				compoundFits.addAll(profiledCompounds);
			}
		});
		
		loadCompounds(compoundFits, compoundPeakMap);
		
		if (overwriteTransformMap!=null) {				
			TransformOverrides.apply(overwriteTransformMap, compoundPeakMap );
		}

		// Create copy of the spectrum for the fit
		Spectrum spectrumCopy = new Spectrum(spectrum);
		spectrumCopy.process(false, true);						
		
		// apparentProfile holds the compounds not being fitted and serves as the fixed background;
		// the fitter writes its results into profile.
		MetaProfile apparentProfile = new MetaProfile(profile);
		for (CompoundId comp : compoundFits) {
			apparentProfile.removeCompound(comp);
		}	
		
		// The model's temporary profile and fit spectrum are passed through to the fitter
		// unchanged.
		MetaProfile profileTempContainer = model.getTempProfile();
		Spectrum profileTempFitSpectrum = model.getTempFitSpectrum();		
		
		if(!compoundFits.isEmpty())
			LegacyAutofitter.fit(
					compoundFits,
	        		spectrumCopy,
	        		new LegacyAutofitter.Params(null,tracker.getCancelToken(), compoundPeakMap,null,null,apparentProfile,profileTempContainer,profileTempFitSpectrum),
	        		profile);
	}

	/**
	 * Does a concentration fit on a spectrum and its profile. This method uses the values
	 * of the batch settings to perform the operation.
	 */
	private boolean runConcentrationFit(MetaProfile profile, SpectrumData spectrum, BatchEditModel batchSettings,
			BatchActionTracker tracker, Map<CompoundId, CompoundParams> compoundLabels) {
		checkNotNull(profile);
		checkNotNull(batchSettings);
		checkNotNull(spectrum);
		// success starts true and nothing below changes it, so every file that reaches this
		// routine without an exception counts as a success.
		boolean success = true;
		
		profile.applyCompoundFilter(Collections2.transform(batchSettings.getCompounds(), (CompoundId comp) -> comp.getFileName())); 
		
		// Initialize list
		final Set<CompoundId> compoundFits = new HashSet<CompoundId>();
		FxUtils.runAndWait(() -> {
			CompoundLibrary libraries = CompoundLibraries.getDefaultLibrary();
			
			AppLog.log("is all isAllProfiledCompounds= "+batchSettings.isAllProfiledCompounds());			
			// With all profiled compounds, each profiled compound is mapped to its library version
			// or kept as is, and the skip check uses the profile's id. Otherwise the operation
			// decides: the model's compounds, or the project's current selection.
			if( batchSettings.isAllProfiledCompounds() ) {
				for(CompoundId comp : profile.getCompounds()) {
					CompoundId correspondingLibraryCompound=libraries.find(comp.getFileName());
					if (correspondingLibraryCompound==null) {
						correspondingLibraryCompound=comp;
					}
					// when skipping is requested, only compounds without constraints or transforms are added
					if( (!profile.isConstrained(comp) && !profile.hasTransform(comp))  || !batchSettings.isSkipProfiledCompounds()) {
						compoundFits.add(correspondingLibraryCompound); 										
					}  
				}
			} else
				switch (operation) {
			case CONCENTRATION_FIT:
					compoundFits.addAll(batchSettings.getCompounds());
					break;
			case CONCENTRATION_FIT_SELECTED_COMPOUNDS:
					compoundFits.addAll(project.getProfilerState().getSelectedCompounds());
					AppLog.log("adding " + project.getProfilerState().getSelectedCompounds().toString());
					break;
			default:
					break;
				}
		});

		Spectrum spectrumCopy = new Spectrum(spectrum);
		spectrumCopy.process(false, true);   
	
		// metaProfile, the profile minus the fitted compounds, is the background;
		// profileTempContainer and the spectrum copy serve as scratch copies for the fitter.
		MetaProfile metaProfile = new MetaProfile(profile);
		for (CompoundId comp : compoundFits) {
			metaProfile.removeCompound(comp);
		}
		
		if (!compoundFits.isEmpty())
		{
			MetaProfile profileTempContainer = new MetaProfile(profile);
			
			Spectrum profileTempFitSpectrum = new Spectrum(spectrumCopy);										
													
			// A copy of the fit parameters gets this spectrum's simplified del ranges as
			// exclusions, so the model's own parameters stay unchanged for the next file.
			ConcLinearFitParams cParams_  = ConcLinearFitParams.copy(batchSettings.getFitParams());
			// update ranges: simplifiedDelRange
			cParams_.addExclusionRegions(SpectralRanges.getSimplifiedDelRanges(spectrumCopy));
			
			ConcentrationFitter.fit(
					compoundFits,							
					spectrumCopy,
					new LegacyAutofitter.Params(null,tracker.getCancelToken(), compoundLabels,null,null,metaProfile,profileTempContainer,profileTempFitSpectrum),
					profile,
					cParams_);
		}else
		AppLog.log("----- no compounds to fit ------------");
	
	return success;
	}
		
	
	private void runCompoundSnapping(MetaProfile profile, SpectrumData spectrum, BatchEditModel model,
			BatchActionTracker tracker, Map<CompoundId, CompoundParams> compoundLabels) {
		checkNotNull(profile);
		checkNotNull(model);
		checkNotNull(spectrum);
		// The file's profile is filtered to the model's compounds by file name. Compounds are then
		// picked by operation on the FX thread: for plain snapping from the model or the whole
		// profile, for selected compounds or clusters from the project's current selection.
		profile.applyCompoundFilter(Collections2.transform(model.getCompounds(), (CompoundId comp) -> comp.getFileName())); 		
		
		// Initialize list
		final Set<CompoundId> compoundFits = new HashSet<>();
		
		FxUtils.runAndWait(() -> {
			
			switch (operation) {
			
			case COMPOUND_SNAPPING:
				if( !model.isAllProfiledCompounds() ) {
					CompoundLibrary libraries = CompoundLibraries.getDefaultLibrary();
					for(CompoundId compCurrentUse : model.getCompounds()) {
						CompoundId compLibVersion=libraries.find(compCurrentUse.getFileName());
						if (compLibVersion==null) {
							compLibVersion=compCurrentUse;
						}
						
						// when skipping is requested, only compounds without constraints or transforms are added
						if( (!profile.isConstrained(compCurrentUse) && !profile.hasTransform(compCurrentUse))|| !model.isSkipProfiledCompounds()) {
							compoundFits.add(compLibVersion); 
						}  
					}
				} else compoundFits.addAll(profile.getCompounds());
				break;			
			case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
				compoundFits.addAll(project.getProfilerState().getSelectedCompounds());
				break;
			case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
				compoundFits.add(project.getProfilerState().getSelectedCompound());
				break;
			default:
				break;
			}
		});

		// Create copy of the spectrum for the fit
		Spectrum spectrumCopy = new Spectrum(spectrum);
		spectrumCopy.process(false, true);   
		
		// profileCopy keeps the profile as it was before snapping and is handed to the fitter with
		// the fit.
		MetaProfile profileCopy = new MetaProfile(profile);

		if (!compoundFits.isEmpty()) {
			
			switch (operation) {
				case COMPOUND_SNAPPING:
				case COMPOUND_SNAPPING_SELECTED_COMPOUNDS:
					{
					// profile0 is the background without the snapped compounds; only the snapped
					// compounds are loaded from the libraries here.
					MetaProfile profile0 = new MetaProfile(profile);
					for (CompoundId comp : compoundFits) {
						profile0.removeCompound(comp);
					}

					loadCompounds(compoundFits,compoundLabels);
					// apply the transform overrides
					if (overwriteTransformMap!=null) {				
						TransformOverrides.apply(overwriteTransformMap, compoundLabels);
					}
					
					SnapFitter.snap(compoundFits,null, 
							     spectrumCopy,
							     new SnapFitter.Params(null,tracker.getCancelToken(), compoundLabels,null,null,
							    		        profile0
							    		                ,profileCopy
												),
							     profile);
					break;
					}
				// Cluster snapping keeps every compound in the profile: all are loaded and bound,
				// the fit spectrum is built from the profile and the project's selected clusters,
				// and only those clusters are snapped.
				case COMPOUND_SNAPPING_SELECTED_CLUSTERS:
					{
					// the compounds of the selected cluster may not all be profiled directly,
					// so all the compounds of the profile are loaded
					loadCompounds(profile.getCompounds(),compoundLabels);
					
					// apply the transform overrides
					if (overwriteTransformMap!=null) {				
						TransformOverrides.apply(overwriteTransformMap, compoundLabels);
						}
					
					//define new fitSpectrum
					compoundLabels.forEach((k,v) -> {v.setSpectrum(spectrumCopy);v.applyProfile(profile);});
					
					double[] fitSpectrum = CompoundFitter.buildFitSpectrum(spectrumCopy,profile,project.getProfilerState().getSelectedClusters(),compoundLabels);					
					final SnapFitter.Params params = new SnapFitter.Params(null,tracker.getCancelToken(), 
							compoundLabels,null,fitSpectrum,
							null,profileCopy
							);
							
					SnapFitter.snap(compoundFits,project.getProfilerState().getSelectedClusters(), 
										     spectrumCopy,params,
										     profile);
					break;
					}
				default:
					break;
			}
		}
	}

	/**
	 * Fits the given compounds one after another; the compounds not being fitted stay
	 * in the penalized background spectrum.
	 * 
	 * @param tryRandomSequence		whether the penalized background spectrum is used in the fits
	 */
	private void fitCompoundsSequentially(MetaProfile profile,MetaProfile profileFitOrdering, Spectrum spectrum,BatchActionTracker tracker,
				Map<CompoundId, CompoundParams> compoundPeaks, Collection<CompoundId> compoundCntrlpts, boolean tryRandomSequence) 
	{
		checkNotNull(profile);
		checkNotNull(spectrum);
		checkNotNull(compoundCntrlpts);
		// All parameters take the current profile first, so the background built below reflects
		// the latest transforms.
		compoundPeaks.values().forEach(compoundParams -> compoundParams.applyProfile(profile));
		
		PenalizedSpectrumBuilder background;
		background = new PenalizedSpectrumBuilder( spectrum, true );				
		
		// Each compound must have an entry in compoundPeaks; Set.of rejects null with a
		// NullPointerException.
		for (CompoundId comp : compoundCntrlpts) {
			background.add(Set.of(compoundPeaks.get(comp)));
		}
		
		// Order matters: each compound is fitted against the others' current state and then put
		// back with its new transforms, so later compounds see earlier results. The Monte Carlo
		// rounds shuffle this order between loops. Once cancelled, the remaining compounds are
		// skipped.
		for (CompoundId comp : compoundCntrlpts) {			
			if(!tracker.getCancelToken().isCancelled())
			{
				// take the compound out of the background while it is fitted
				background.remove(Set.of(comp));

				// The background spectrum is passed only when tryRandomSequence is true;
				// profileFitOrdering goes into the fit parameters unchanged.
				SnapFitter.Params fitParams = new SnapFitter.Params(null,tracker.getCancelToken(),compoundPeaks,null,
									tryRandomSequence ? background.build() : null,null,
									profileFitOrdering
									);
				CompoundParams compoundData = compoundPeaks.get(comp);
				SortedSet<PeakId> compoundPeakIds = new TreeSet<>();
				compoundPeakIds.addAll(PeakSets.allPeaks(compoundData));
				// Fitted transforms are written into profile in place.
				CompoundFitter.fitPeaks(compoundPeakIds, spectrum, fitParams).forEach((peak,transform) ->  
									profile.setTransform(peak, transform));
				
				// pass the updated profile to the compound parameters
				compoundPeaks.get(comp).applyProfile(profile);
				
				background.add(Set.of(compoundPeaks.get(comp)));
					
				if ( refineSolution ) {
					if( (compoundData.getClusterCount()>1) ) {
						AppLog.log("refining solution");
						// Per cluster, the compound is replaced in the background by a copy
						// isolated to that cluster, the cluster's peak is fitted, then the full
						// compound is put back and the new transform applied. This inner fit
						// passes no cancel token.
						for( int clusterIndex=0; clusterIndex < compoundData.getClusterCount(); ++clusterIndex) {
							
							Collection<PeakId> wantedLocalPeak = new TreeSet<PeakId>();
							wantedLocalPeak.add(
									compoundData.getPeakId(clusterIndex ) );
								
							// fit a single cluster with a copy of the compound in the background
							background.remove(Set.of( comp ));
							CompoundParams dataCopy =
									new CompoundParams(compoundData);	
							dataCopy.isolateCluster( clusterIndex );
							
							background.add( Set.of(dataCopy)  );
							
							Map<PeakId, Transform> peaks =
									CompoundFitter.fitPeaks( wantedLocalPeak, 
											spectrum,
											new SnapFitter.Params( null, null, compoundPeaks,null,
													tryRandomSequence ? background.build() : null,
													null,profileFitOrdering ) );
							
							background.remove(Set.of(dataCopy.getCompoundId()));
							background.add( Set.of(compoundPeaks.get(comp) ) );
							peaks.forEach((peak,transform) ->  
												profile.setTransform(peak, transform) ); 
							
							compoundPeaks.get(comp).applyProfile(profile);
							}
						}
					} // end peak area refinement
				} // end check if cancelled
			}
	}
	
	/**
	 *  Locks the concentrations of the selected metabolites according to the specified model.
	 */
	private void lockCompoundConcentrations(MetaProfile profile, BatchEditModel model, boolean unlock)
	{
		checkNotNull(profile);
		checkNotNull(model);

		Set<CompoundId> compounds = selectCompounds(profile, model);
		
		// Ensure that we are only dealing with compounds that have entries in the metaprofile
		Map<CompoundId, ?> metabolitesWithRanges = profile.getEntries();
		// Selected compounds without an entry in the profile are dropped before locking; unlock
		// false locks and true unlocks.
		compounds.removeIf(comp -> !metabolitesWithRanges.containsKey(comp));

		Map<CompoundId, ProfileEntry> compFitPars = ConcentrationLocks.lockConcentrations(profile, compounds, unlock == false);
		putProfileParams(profile, compFitPars);
	}
	
	/** 
	 * Locks the transformations (positions) of clusters
	 */
	private void lockTransforms(MetaProfile profile, BatchEditModel model, boolean unlock) 
	{
		checkNotNull(profile);
		checkNotNull(model);

		Set<CompoundId> compounds = selectCompounds(profile, model);
		final SortedSet<CompoundId> profiledCompounds = profile.getCompounds();		
		// Filter out any compounds that are not in the metaprofile
		compounds.removeIf(comp -> !profiledCompounds.contains(comp));

		// If there are selected peaks, then only do those peaks, else do all the compounds in the subprofile
		Set<PeakId> peaksToLock = model.getSelectedPeaks();

		Map<PeakId, Transform> peaks = new HashMap<>();

		// Peaks selected in the model take precedence: those of profiled compounds get their
		// current transform with the lock set or cleared. With no selected peaks, the transforms
		// of all selected profiled compounds are handled by TransformLocks.
		if(!peaksToLock.isEmpty())
		{
			peaksToLock.removeIf(peak -> !profiledCompounds.contains(peak.getCompoundId()));
			for(PeakId peak : peaksToLock)
				peaks.put(peak, Transform.withLock( profile.getTransform(peak), ( !unlock )) );
		}
		else
		{
			peaks = TransformLocks.lockTransforms(profile, compounds, !unlock);
		}
		
		// Now apply the locks
		peaks.forEach((k,v) -> profile.setTransform(k, v));
	}

	/**
	 *  Stars or unstars the selected compounds.
	 */
	private void applyStar(MetaProfile profile, BatchEditModel model, boolean unlock)
	{
		checkNotNull(profile);
		checkNotNull(model);

		Set<CompoundId> compounds = selectCompounds(profile, model);
		// The third argument is true to star and false to unstar; the returned entries replace the
		// profile's.
		Map<CompoundId, ProfileEntry> compFitPars = Stars.star(profile, compounds,( unlock != true));
		putProfileParams(profile, compFitPars);
	}
	
	/**
	 *  Pins or unpins the selected compounds.
	 */
	private void applyPin(MetaProfile profile, BatchEditModel model, boolean unlock) 
	{
		checkNotNull(profile);
		checkNotNull(model);

		Set<CompoundId> compounds = selectCompounds(profile, model);
		// The third argument is true to pin and false to unpin; the returned entries replace the
		// profile's.
		Map<CompoundId, ProfileEntry> compFitPars = Pins.pin(profile, compounds, ( unlock != true));
		putProfileParams(profile, compFitPars);
	}
	/**
	 * Handler for applying a color to the selected compounds from a given model
	 */
	private void applyColor(MetaProfile profile, BatchEditModel model, boolean unlock) 
	{
		checkNotNull(profile);
		checkNotNull(model);

		Set<CompoundId> compounds = selectCompounds(profile, model);
		// Unlocking clears the color by passing null; coloring needs a model color, and checkState
		// throws IllegalStateException without one.
		Color color = unlock == false ? model.getColor() : null;

		checkState(unlock == true || color != null);

		Map<CompoundId, ProfileEntry> compFitPars = Colors.color(profile, compounds, color);
		putProfileParams(profile, compFitPars);
	}
	
	/**
	 *  Scales the concentrations of the model's selected compounds. Locked concentrations will
	 *  not be altered.
	 */
	private void scaleConcentrations(MetaProfile profile, BatchEditModel model) {
		Set<CompoundId> compounds = selectCompounds(profile, model);

		checkNotNull(profile);
		checkNotNull(model);

		Map<CompoundId, Concentration> scaleParams =	
				ConcentrationScaling.scale(profile, compounds, model.getConcentrationScale());
		
		// Each scaled value is stored only if the profile's current concentration for that
		// compound is not locked.
		for (CompoundId comp : scaleParams.keySet()) {					
			// Ensure the concentration isn't locked
			if(!profile.getConcentration(comp).isLocked())
			{
				profile.setConcentration(comp,scaleParams.get(comp));
			}
		}
	}
	
	/**
	 * Clears all of the settings of the metabolites selected in a model.
	 */
	private void clearSettings(MetaProfile profile, BatchEditModel model) 
	{
		EnumSet<BatchEditModel.ClearOption> options = model.getClearOptions();
		Set<CompoundId> compounds = selectCompounds(profile, model);
		
		// Valid only for the CLEAR action type; any other throws IllegalArgumentException.
		checkArgument(model.getActionType() == BatchEditModel.ActionType.CLEAR);
		
		checkNotNull(profile);
		checkNotNull(model);

		// This will remove them completely
		if(EnumSet.allOf(BatchEditModel.ClearOption.class).equals(options))
		{
			for (CompoundId comp : compounds) {
				profile.removeCompound(comp);
			}
		}
		else
		{
			if(options.contains(BatchEditModel.ClearOption.STAR))
				applyStar(profile, model, true);
			if(options.contains(BatchEditModel.ClearOption.PIN))
				applyPin(profile, model, true);
			if(options.contains(BatchEditModel.ClearOption.COLOR))
				applyColor(profile, model, true);
			if(options.contains(BatchEditModel.ClearOption.FIT))
				FitClearer.clearFits(profile, compounds);
			if(options.contains(BatchEditModel.ClearOption.CONC_LOCKS))
				lockCompoundConcentrations(profile, model, true);
			if(options.contains(BatchEditModel.ClearOption.TRANSF_LOCKS))
				lockTransforms(profile, model, true);
		}
	}
	
	/**
	 * Retrieves a set of compounds given a model.
	 * @param profile metaProfile to apply action to
	 * @param model Model with batch settings
	 * @return the selected compounds
	 */
	private Set<CompoundId> selectCompounds(MetaProfile profile, BatchEditModel model)
	{
		final boolean isAllProfiledCompounds = model.isAllProfiledCompounds();		
		final Set<CompoundId>	selectedAmongMetaProfile; 
		
		final SortedSet<CompoundId> profiledCompounds = profile.getCompounds();		
		// With all profiled compounds, the profile's own compound set is returned.
		if( isAllProfiledCompounds ) {
			selectedAmongMetaProfile=profile.getCompounds();			
		} else {
			// use the profile's version of a selected compound when the profile has one
			HashMap<String,CompoundId> compoundsIndex=new HashMap<>();
			// Indexed by file name, so a model compound maps to the profiled compound sharing its
			// file name. If two profiled compounds share a file name, the later one in sort order
			// wins.
			for( CompoundId comp : profiledCompounds){
				compoundsIndex.put(comp.getFileName(), comp);				
			}
			
			selectedAmongMetaProfile= new TreeSet<>();
			for( CompoundId comp : model.getCompounds()) {
				if ( compoundsIndex.containsKey(comp.getFileName())) {
					selectedAmongMetaProfile.add(		
							compoundsIndex.get(comp.getFileName()));
				} else {
					// not in the profile, add it anyway.
					selectedAmongMetaProfile.add(comp);
				}
			}
		}

		return selectedAmongMetaProfile;
	}

	/**
	 * Puts the given compound parameters into the metaprofile.
	 * @param profile
	 * @param compFitParams
	 */
	private void putProfileParams(MetaProfile profile, Map<CompoundId, ProfileEntry> compFitParams)
	{
		checkNotNull(profile);
		checkNotNull(compFitParams);
		
		// Each entry replaces the profile's entry for that compound; compounds absent from the map
		// are untouched.
		for (CompoundId comp : compFitParams.keySet()) {
			profile.setEntry(comp,compFitParams.get(comp));
		}
	}
		
	private void releaseCpus()
	{
			if (!cpusReleased) {
				// Example: with 6 in use and 4 reserved the property becomes 2; with 2 in use it
				// becomes 0, not -2.
				cpusReleased=true;
				final Properties propertyList = System.getProperties();
				// The system-wide "nCPUsInUse" property is shared by runners in the same JVM. The
				// count is clamped at zero so it never goes negative. compute reads and writes it
				// in one step, as the reservation does.
				propertyList.compute("nCPUsInUse", (k, v) -> Integer.toString( Math.max(0, Integer.parseInt( v == null ? "0" : v.toString() )-parallelCpus)) );
				AppLog.log("Updated the number of CPUs in use to "+propertyList.getProperty("nCPUsInUse"));
			}
	}
	
	/**
	 * Fits the concentrations of the clusters of the given compounds that are not fitted yet,
	 * and puts the result into the profile.
	 */
	private boolean doLinearFitForCompleteAutoFit(MetaProfile profile, Spectrum spectrum, 
			ConcLinearFitParams linearFitParamsOriginal, BatchActionTracker tracker,
			Map<CompoundId, CompoundParams> compoundLabels,Set<CompoundId> nonExcludedCompounds)
	{
		checkNotNull(profile);
		checkNotNull(linearFitParamsOriginal);
		checkNotNull(spectrum);
		checkNotNull(spectrum.getData());
				
		boolean success=true;
		// success is never changed, so the result is true whenever no exception escapes, including
		// when the compound set is empty and no fit runs.
		if( !nonExcludedCompounds.isEmpty() )
		{	
			// The parameters are copied before this spectrum's del ranges are added, so the
			// caller's object is not extended.
			ConcLinearFitParams linearFitParams_  = ConcLinearFitParams.copy(linearFitParamsOriginal);
			// adds the simplified del ranges to the exclusion regions
			linearFitParams_.addExclusionRegions(SpectralRanges.getSimplifiedDelRanges(spectrum));
	       
	       // Compounds are ordered by name through a cast to CompoundParams; two compounds with
	       // equal names compare equal, so the later one replaces the earlier's clusters in the
	       // map.
	       SortedMap<Compound,Set<Cluster>> remainingUnfittedPeaks = 
		        		new TreeMap<Compound,Set<Cluster>>(new Comparator() {
							@Override
							public int compare(Object tmp0, Object tmp1) {
								return ((CompoundParams) tmp0).getName().compareTo(((CompoundParams) tmp1).getName());
							}
		        		});
	        
			// Each id must be in compoundLabels. Only clusters not yet fitted are collected: a
			// compound with 3 clusters where cluster 1 is fitted contributes clusters 0 and 2, and
			// a compound whose clusters are all fitted is left out.
			for (CompoundId wantedPeak: nonExcludedCompounds)
			{				
				CompoundParams peakCtrlPts = compoundLabels.get(wantedPeak);
				
				Set<Cluster> unfittedPeaks= new HashSet<>();					
				
					for (int unfittedpeakIdx=0; unfittedpeakIdx < peakCtrlPts.getClusterCount(); ++unfittedpeakIdx)
					{				
						PeakId unfittedPeak = peakCtrlPts.getPeakId(unfittedpeakIdx);
						if ( !(peakCtrlPts.isClusterFitted(unfittedpeakIdx)) )
						unfittedPeaks.add( unfittedPeak );
					}
				
				if (!unfittedPeaks.isEmpty())
					remainingUnfittedPeaks.put(peakCtrlPts,unfittedPeaks);
				
			}
			
			// The linear fitter's entries are merged into profile, replacing entries of the same
			// compounds.
			profile.putAll(ConcLinearFitter.fit(spectrum, profile, remainingUnfittedPeaks, linearFitParams_, null, null));
				
		}
		else
			AppLog.log("----- doLinearFitForCompleteAutoFit, list of provided compounds is empty. no compounds to fit ------------");

	return success;
	}
	
	/**
	 * Operations offered to the user; getDisplayName supplies the label shown in the error dialog.
	 */
	public enum BatchOperation implements Displayable {
		
		LEGACY_AUTOFIT ("Legacy Autofit","Legacy Autofit"),
		AUTOFIT ("Autofit","Autofit"),
		EDIT("Edit","Edit"),
		PROFILE_IMPORT("Profile import","Profile import"),
		CONCENTRATION_FIT("Concentration Fitting","Concentration Fitting"),
		CONCENTRATION_FIT_SELECTED_COMPOUNDS("Concentration Fitting (selected compounds)","Concentration Fitting (selected compounds)"),
		COMPOUND_SNAPPING("Compound Snapping","Compound Snapping"),
		COMPOUND_SNAPPING_SELECTED_CLUSTERS("Compound Snapping (selected clusters)","Compound Snapping (selected clusters)"),
		COMPOUND_SNAPPING_SELECTED_COMPOUNDS("Compound Snapping (selected compounds)","Compound Snapping (selected compounds)"),
		LOCK_SELECTED_CLUSTERS("Lock selected clusters","Lock selected clusters"),
		UNLOCK_SELECTED_CLUSTERS("Unlock selected clusters","Unlock selected clusters"),
		LOCK_SELECTED_COMPOUNDS("Lock selected compounds","Lock selected compounds"),
		UNLOCK_SELECTED_COMPOUNDS("Unlock selected compounds","Unlock selected compounds"),
		SPECTRAL_ALIGNMENT("Spectral alignment","Spectral alignment"),
		CSI_FROM_CLUSTER_FIT("CSI from cluster fit","CSI from cluster fit"),
		ERETIC_CORRECTION_FACTOR("Correction Factor from Eretic","Correction Factor from Eretic"),
		UPDATE_PROFILE_NEWLIB("Update Profile to new Library","Update Profile to new Library");
		
	
		private final String label;
		private final String key;
		
		
		/**
		 * The label must be non-null and the key non-blank; the quote check runs only when
		 * assertions are enabled.
		 */
		private BatchOperation(String label_, String key_) {
			checkNotNull(label_);
			checkArgument(!MessageUtils.isBlank(key_));
			label=label_; key=key_;

			// keys must not contain single quotes
			assert(!key.contains("'"));
		}

		@Override
		public String getDisplayName() {
			return label;
		}
	}
	
	/** 
	 * One Monte Carlo round of the complete autofit, run on the thread pool.
	 */
    private class MonteCarloRound implements Callable {
                		private Path path;
                		private Spectrum spectrum;
                		private int spectralRound;
                		private BatchEditModel model;
                		private ConcLinearFitParams monteCarloFitParams; 
                		private MetaProfile startProfile;
                		private double[] delPreCompFitVec;
                		private BatchActionTracker tracker;
                		private ProgressCounter progressBar;
                		private MetaProfile fileProfile;
                		private CnxHeader cnxObjHeader ;
                		/**
                		 * compoundFits is this round's own list because each loop shuffles it;
                		 * monteCarloCompoundLabels holds copies of every parameter set so
                		 * concurrent rounds do not rebind each other's.
                		 */
                		private List<CompoundId> compoundFits = new ArrayList<>(); 
                		private Map<CompoundId, CompoundParams> monteCarloCompoundLabels = new HashMap<>();						
                		/**
                		 * Shared with the caller and the other rounds; this round writes only slot
                		 * spectralRound.
                		 */
                		private double[] bestMonteCarloChi;
                		
                		public MonteCarloRound (Path cnxPath, 
        						Spectrum spectrum_, 
        						final int spectralRound_, final BatchEditModel model_, 
        						final ConcLinearFitParams monteCarloFitParams_,
        						final Map<CompoundId, CompoundParams> compoundLabels_,
        						final MetaProfile startProfile_,
        						final double[] delFactorArray,
        						BatchActionTracker tracker_, 
        						ProgressCounter progressBar_,
        						final  MetaProfile fileProfile_,
        						CnxHeader cnxObjHeader_,
        						final List<CompoundId> compoundFits_,
        						final double[] bestMonteCarloChi_
        						) 
                		{
                			path = cnxPath; 
                			spectralRound = spectralRound_;
                			model = model_;
                			monteCarloFitParams = monteCarloFitParams_;
                			startProfile = startProfile_;
                			tracker = tracker_;
                			progressBar = progressBar_;
                			// each round works on its own copy of the spectrum
                			spectrum = new Spectrum(spectrum_);
                			// The data array is cloned too, so work on this round's spectrum stays
                			// out of the caller's spectrum.
                			spectrum.setData(spectrum_.getData().clone());
                			// The mask array is shared rather than copied; rounds only read it.
                			delPreCompFitVec = delFactorArray;
	                		for ( Map.Entry<CompoundId, CompoundParams> ptsCntrl : compoundLabels_.entrySet() )
	                			monteCarloCompoundLabels.put(ptsCntrl.getKey(),new CompoundParams(ptsCntrl.getValue())); 
                			bestMonteCarloChi = bestMonteCarloChi_;
                			fileProfile = fileProfile_;
                			compoundFits.addAll(compoundFits_);
                			cnxObjHeader = cnxObjHeader_;                			
                		}

                		public Boolean runMonteCarloRound() 
                		{                				                            		
                			// Each internal loop shuffles the compound order, refits sequentially
                			// against the penalized background, runs the linear fit and scores the
                			// result; the best-scoring profile is kept.
                			int internalLoops = model.getMonteCarloSettings().getInternalLoops();
                			boolean success = true;
        					if(tracker.getCancelToken().isCancelled())
        					{
        						setCancelled(true);
        						return false;
        					}							
        					double bestMonteCarloChi_ = Double.POSITIVE_INFINITY; 
        					MetaProfile tempbestAutofitProfile = new MetaProfile();
							double[] monteCarloChi = new double[internalLoops+1];
							// roundProfile carries over between internal loops, so each loop
							// starts from the previous loop's fit rather than from startProfile.
							MetaProfile roundProfile = new MetaProfile(startProfile);
							
                            for ( int j=1; j <= internalLoops; ++j)
                            {
								if(tracker.getCancelToken().isCancelled())
	                			{
									setCancelled(true);
									break;
	                			}

	    						Collections.shuffle( compoundFits);
	    						
	    						if(tracker.getCancelToken().isCancelled())
	                			{
	    							setCancelled(true);
	    							break;
	                			}
	    						fitCompoundsSequentially( roundProfile , startProfile, spectrum, tracker, monteCarloCompoundLabels
	    												,compoundFits ,true);
	    						if(tracker.getCancelToken().isCancelled())
	                			{
	    							setCancelled(true);
	    							break;
	                			}
    							success = doLinearFitForCompleteAutoFit(
    									roundProfile,spectrum,monteCarloFitParams,tracker,monteCarloCompoundLabels,
    									new HashSet<CompoundId>(compoundFits));
	
	    						for (CompoundParams ptsCtrl : monteCarloCompoundLabels.values() )
	    							ptsCtrl.applyProfile(roundProfile);
        						PenalizedSpectrumBuilder penalizedSpecBuilder = new PenalizedSpectrumBuilder(spectrum,true);
        						penalizedSpecBuilder.add( monteCarloCompoundLabels.values() );						
        						// The residual is model minus data, times the mask; points where
        						// the model exceeds the data are then multiplied by the penalty
        						// factor before the norm.
        						double[] weightedResidual = MathArrays.ebeMultiply( MathArrays.ebeSubtract( penalizedSpecBuilder.build(), spectrum.getData() ),
        								delPreCompFitVec );						
	    					
        						// positive residuals are penalized
        						double penaltyFactor = monteCarloFitParams.getPenaltyFactor();						
        						for (int idx=0; idx< spectrum.getPointCount(); ++idx)
        							weightedResidual[idx]*= weightedResidual[idx] > 0.? penaltyFactor : 1.;

    				    		// Chi is the Euclidean norm over the intensity scale. Example:
    				    		// residuals [2, -1, 3] with mask [1, 1, 0] and penalty 10 give
    				    		// [20, -1, 0], norm about 20.02; an intensity scale of 2 gives
    				    		// 10.01.
    				    		monteCarloChi[j]=MathArrays.safeNorm(weightedResidual);						    
        						monteCarloChi[j]/=spectrum.getIntensityScale();
	    						AppLog.log("spectrum " + spectralRound+" penalizedChi[internal loop "+j+"]= "+monteCarloChi[j]);
	    					
	    						// Only a strictly lower chi wins, so on equal chi the earlier
	    						// loop's profile stays the best.
	    						if (monteCarloChi[j] < bestMonteCarloChi_ )
	                				{
	                					bestMonteCarloChi_ = monteCarloChi[j];
	                					bestMonteCarloChi[spectralRound]=bestMonteCarloChi_;
	                					tempbestAutofitProfile=new MetaProfile(roundProfile);
	                				}
	    						progressBar.increment();
                            }
                            
			            	AppLog.log("finished spectralRound= "+spectralRound+"  with best chi2= "+bestMonteCarloChi_);

							if( !tracker.getCancelToken().isCancelled() ) {
					
	    		            	Writer chiSummaryWriter = null;

								FileOutputStream chiSummaryOutputStream=null;
				            	// The per-round summary goes next to the input, with the ".cnx"
				            	// extension (in any case) replaced by "_round_N.txt", or that
				            	// appended when there is none, so it never names the input.
				            	Path chiSummaryPath = Paths.get( path.toString().replaceFirst("(?i)\\.cnx$","")+"_round_"+spectralRound +".txt");
	    			           try {
				            	// Closing the buffered writer in finally closes the stream beneath
				            	// it; if writing fails, the error is logged and the round still
				            	// writes its cnx.
				            	chiSummaryOutputStream= new FileOutputStream(chiSummaryPath.toFile());
				            	chiSummaryWriter = new OutputStreamWriter(chiSummaryOutputStream, StandardCharsets.UTF_8);	    				    	
				            	chiSummaryWriter = new BufferedWriter(chiSummaryWriter);				            
				            
									for (int k=1; k <= internalLoops; ++k)
									{
										String mes= "chisq internal loop ["+k+"]= "+monteCarloChi[k] + " " + 
													(monteCarloChi[k] == bestMonteCarloChi_ ? " **best" : "" )
													;
										
										chiSummaryWriter.write(mes+"\n");
									}	    			    	
	    			            } catch (IOException e)
	    	            		{
	    	            			AppLog.log("could not write file "+ chiSummaryPath);
	    	            			AppLog.logException(e);
	    	            		} finally {								
	    	            			if(chiSummaryWriter != null)
	    	            			{
	    	            				try {
	    	            					chiSummaryWriter.close();
	    	            					} catch (IOException e) { AppLog.logException(e); }
	    	            			}		            	
	    	            		}
				            }
		            	
			            	// The round's result goes beside the input as _N.cnx; the batch later
			            	// copies the best of these to _best.cnx.
			            	Path fitPath = Paths.get( path.toString().replaceFirst("(?i)\\.cnx$","")+"_"+spectralRound +".cnx");
                			if(tracker.getCancelToken().isCancelled())
                			{
                				AppLog.log( "got cancelled just before writing file "+FileUtils.getFileName( fitPath ) );
                				return false;							
                			}
                			// The saved profile starts from the full file profile and takes the
                			// best loop's entries and transforms on top, so compounds outside the
                			// fit keep their file values; the monteCarloSave flag is on only while
                			// those are copied in.
                			MetaProfile metaProfileAutofitTemp = new MetaProfile(fileProfile);
		    				metaProfileAutofitTemp.setFlag("monteCarloSave",true);
		    				metaProfileAutofitTemp.putAll( tempbestAutofitProfile.getEntries() );
		    				metaProfileAutofitTemp.setTransforms( tempbestAutofitProfile.getTransforms() );
		    				metaProfileAutofitTemp.setFlag("monteCarloSave",false);
		    				
		    				// A failed write is only logged; the round's chi still stays in the
		    				// report.
		    				if ( !CnxFiles.write( fitPath, new CnxDocument( 
												new CnxHeader(cnxObjHeader), 
												new Spectrum(spectrum),
												metaProfileAutofitTemp ) ) ) {
								AppLog.log("FAILED TO WRITE "+fitPath.toString());
							} else {
								AppLog.log("succeeded writing "+fitPath.toString());
								}
							
							progressBar.increment();
							
							System.gc();
							
						// Returns the last loop's linear-fit result; a cancel before the write
						// returns false instead.
						return success;
                		}
                		

                		/**
                		 * The executor calls this; it runs the round and returns its Boolean
                		 * result.
                		 */
                		@Override
                		public Object call() 
                		{
                			return runMonteCarloRound();
	                	}
                	}
}
