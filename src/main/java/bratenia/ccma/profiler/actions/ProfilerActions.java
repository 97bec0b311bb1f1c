/*
 * Builds the profiler's user actions as final fields, each with a label, an optional icon and key,
 * and usually a handler that builds an operation and hands it to host.runOperation. The
 * constructor stores the host and initialises the selection history. It then registers listeners
 * on application start and stop events, on the state's transforms, on the compound registry and on
 * the compound table's items, and binds the text of the two selection menu actions. Every listener
 * callback leads to updateActions, which rereads ProfilerState and the compound table and
 * recomputes enabled flags and singular or plural labels. dispose undoes the bindings and
 * listeners before delegating to the superclass.
 */
package bratenia.ccma.profiler.actions;

import bratenia.ccma.application.Product;
import bratenia.ccma.application.events.ApplicationEvents;
import bratenia.ccma.application.events.ApplicationListener;
import bratenia.ccma.application.events.io.OpenFileHandler;
import bratenia.ccma.common.UiStrings;
import bratenia.ccma.common.model.cluster.Cluster;
import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.cluster.keys.EntryKey;
import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.core.data.profile.Profile;
import bratenia.ccma.common.model.registry.CompoundChangeCallbacks;
import bratenia.ccma.common.model.registry.CompoundChangeListener;
import bratenia.ccma.common.model.registry.CompoundEntry;
import bratenia.ccma.common.model.registry.CompoundRegistry;
import bratenia.ccma.common.model.registry.CompoundRegistryFactory;
import bratenia.ccma.common.ui.actions.core.ProfilerAction;
import bratenia.ccma.common.ui.actions.core.ProfilerActionBuilder;
import bratenia.ccma.common.ui.table.columns.ChangeCompoundTableColumns;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.common.units.ConcentrationUnit;
import bratenia.ccma.common.util.ClusterUtils;
import bratenia.ccma.common.util.Strings;
import bratenia.ccma.common.workbench.actions.ActionsBase;
import bratenia.ccma.common.workbench.ops.selection.ClusterSelection;
import bratenia.ccma.common.workbench.ops.selection.CompoundSelection;
import bratenia.ccma.profiler.fitting.FitCallbacks;
import bratenia.ccma.profiler.fitting.FitListener;
import bratenia.ccma.profiler.fitting.Transforms;
import bratenia.ccma.profiler.fitting.ops.ConfiguredOperation;
import bratenia.ccma.profiler.fitting.ops.ExitProfiler;
import bratenia.ccma.profiler.fitting.ops.FilterCompound;
import bratenia.ccma.profiler.fitting.ops.SelectAll;
import bratenia.ccma.profiler.fitting.ops.SendToProcessor;
import bratenia.ccma.batch.BatchRunner;
import bratenia.ccma.batch.BatchRunner.BatchOperation;
import bratenia.ccma.profiler.fitting.ops.batch.ExportCompoundTable;
import bratenia.ccma.profiler.fitting.ops.batch.ExportConcentrations;
import bratenia.ccma.profiler.fitting.ops.batch.ExportProfiledCompounds;
import bratenia.ccma.profiler.fitting.ops.batch.ExportProfiledPack;
import bratenia.ccma.profiler.fitting.ops.batch.ImportMetaProfile;
import bratenia.ccma.profiler.fitting.ops.batch.ImportMetaProfileCopy;
import bratenia.ccma.profiler.fitting.ops.batch.RememberSelection;
import bratenia.ccma.profiler.fitting.ops.batch.SelectionHistory;
import bratenia.ccma.profiler.fitting.ops.batch.SpectralBinning;
import bratenia.ccma.profiler.fitting.ops.debug.CalculateConcConfInterval;
import bratenia.ccma.profiler.fitting.ops.debug.CalculateMatchFactors;
import bratenia.ccma.profiler.fitting.ops.debug.DoThatThing;
import bratenia.ccma.profiler.fitting.ops.debug.GenerateOverwriteTransform;
import bratenia.ccma.profiler.fitting.ops.debug.GetInfo;
import bratenia.ccma.profiler.fitting.ops.debug.RegenerateSumLine;
import bratenia.ccma.profiler.fitting.ops.edit.ChooseColor;
import bratenia.ccma.profiler.fitting.ops.edit.ClearConcentrations;
import bratenia.ccma.profiler.fitting.ops.edit.ColorActions;
import bratenia.ccma.profiler.fitting.ops.edit.ConcLockActions;
import bratenia.ccma.profiler.fitting.ops.edit.ConcentrationMaximum;
import bratenia.ccma.profiler.fitting.ops.edit.PinActions;
import bratenia.ccma.profiler.fitting.ops.edit.ProposePh;
import bratenia.ccma.profiler.fitting.ops.edit.ResetCompound;
import bratenia.ccma.profiler.fitting.ops.edit.ScaleConcentrations;
import bratenia.ccma.profiler.fitting.ops.edit.StarActions;
import bratenia.ccma.profiler.fitting.ops.edit.TransformOperation;
import bratenia.ccma.profiler.fitting.ops.edit.TransformOperation.Kind;
import bratenia.ccma.profiler.fitting.ops.file.AutoSaveSession;
import bratenia.ccma.profiler.fitting.ops.file.OpenFileRequest;
import bratenia.ccma.profiler.fitting.ops.file.ReleaseSession;
import bratenia.ccma.profiler.fitting.ops.fit.Autofit;
import bratenia.ccma.profiler.fitting.ops.fit.ClearFit;
import bratenia.ccma.profiler.fitting.ops.fit.ConcentrationFit;
import bratenia.ccma.profiler.fitting.ops.fit.SnapToLine;
import bratenia.ccma.profiler.fitting.ops.fit.limits.ConfigureClusterLimits;
import bratenia.ccma.profiler.fitting.ops.view.ChangeConcentrationScale;
import bratenia.ccma.profiler.fitting.ops.view.ToggleClusterNavigator;
import bratenia.ccma.profiler.fitting.ops.view.ToggleEnforceXformWindows;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.ccma.profiler.table.CompoundTable;
import bratenia.utils.Features;
import bratenia.utils.Utils;
import bratenia.utils.status.Busy;

import java.util.HashSet;
import java.util.Set;

import javafx.collections.ListChangeListener;
import javafx.event.ActionEvent;

public final class ProfilerActions extends ActionsBase
{
	/**
	 * The handlers below are created during field initialisation, while this field is still null.
	 * They read host only when an event fires, so they rely on the constructor having assigned it
	 * first. The update methods also dereference it without a null check.
	 */
	private ProfilerHost host = null;

	/**
	 * Each handler builds a new operation object on every invocation and passes it to
	 * host.runOperation, so two clicks never share an operation instance.
	 */
	public final ProfilerAction openSpectrumAction =
			ProfilerActionBuilder.create()
				.name(Messages.openSpectrumOpenActionName$)
				.icon("/graphics/icons/common/24x24/open.png")
				.hotKey(Messages.openSpectrumOpenActionHotKey$)
				.handler(e -> host.runOperation(new OpenFileRequest(host, new OpenFileHandler())))
				.build();

	/**
	 * saveAction and saveAsAction both run AutoSaveSession and differ only in the boolean: false
	 * here, true for saveAsAction. updateFileActions also requires state.canSave() for this action
	 * but not for save-as.
	 */
	public final ProfilerAction saveAction =
			ProfilerActionBuilder.create()
				.name(Messages.saveCNXFileSaveActionName$)
				.icon("/graphics/icons/common/24x24/save.png")
				.hotKey(Messages.saveCNXFileSaveActionHotKey$)
				.handler(e -> host.runOperation(new AutoSaveSession(host, false)))
				.build();

	public final ProfilerAction saveAsAction =
			ProfilerActionBuilder.create()
				.name(Messages.saveCNXFileSaveAsActionName$)
				.icon("/graphics/icons/common/24x24/save.as.png")
				.handler(e -> host.runOperation(new AutoSaveSession(host, true)))
				.build();

	/**
	 * Passes true to ReleaseSession. Leaving the profiler is a separate operation, ExitProfiler,
	 * used by exitProfilerAction.
	 */
	public final ProfilerAction closeSpectrumAction =
			ProfilerActionBuilder.create()
				.name(Messages.closeSpectrumActionName$)
				.icon("/graphics/icons/common/24x24/folder.closed.png")
				.hotKey(Messages.closeSpectrumActionHotKey$)
				.handler(e -> host.runOperation(new ReleaseSession(host, true)))
				.build();

	/**
	 * Runs ImportMetaProfile.create with null as its second argument. The copy variant below uses
	 * the ImportMetaProfileCopy operation, and updateFileActions enables both under the same
	 * condition.
	 */
	public final ProfilerAction importMetaProfileAction =
			ProfilerActionBuilder.create()
				.name(Messages.importMetaProfileActionName$)
				.icon("/graphics/icons/common/24x24/import.png")
				.handler(e ->  host.runOperation(ImportMetaProfile.create(host, null)))
				.build();

	public final ProfilerAction importMetaProfileCopyAction =
			ProfilerActionBuilder.create()
				.name(Messages.importMetaProfileActionName$)
				.icon("/graphics/icons/common/24x24/import.png")
				.handler(e ->  host.runOperation(new ImportMetaProfileCopy(host)))
				.build();

	/**
	 * The pack and profiled-compound exports are enabled only with an available profile and a
	 * model holding at least one entry.
	 */
	public final ProfilerAction exportProfiledPackAction =
			ProfilerActionBuilder.create()
				.name(Messages.exportProfiledPackActionName$)
				.icon("/graphics/icons/common/24x24/export.compound.pack.png")
				.handler(e -> host.runOperation(new ExportProfiledPack(host)))
				.build();

	public final ProfilerAction exportProfiledCompoundsAction =
			ProfilerActionBuilder.create()
				.name("Profiled Compounds (profiled centers)")
				.icon("/graphics/icons/common/24x24/export.compound.pack.png")
				.handler(e -> host.runOperation(new ExportProfiledCompounds(host)))
				.build();

	/**
	 * The table export is wrapped in a ConfiguredOperation before it reaches runOperation, as are
	 * the selection, snapping, autofit and concentration fit actions. Most other handlers pass
	 * their operation directly.
	 */
	public final ProfilerAction exportCompoundTableAction =
			ProfilerActionBuilder.create()
				.name(Messages.exportCompoundTableActionName$)
				.icon("/graphics/icons/profiler/24x24/export.compound.table.png")
				.handler(e -> host.runOperation(new ConfiguredOperation(host, new ExportCompoundTable(host))))
				.build();

	/**
	 * The name given here is only the starting text. The constructor binds this action's text to
	 * SelectionMenus.textProperty(), so later label changes come from SelectionMenus until dispose
	 * unbinds it.
	 */
	public final ProfilerAction selectionMenuAction =
			ProfilerActionBuilder.create()
				.name(SelectionMenus.name())
				.graphic(SelectionMenus.graphic())
				.accelerator(SelectionMenus.accelerator())
				.handler(e -> host.runOperation(new ConfiguredOperation(host, new CompoundSelection(host))))
				.build();

	/**
	 * The label inserts the processor product's label into the message template. Enabling depends
	 * on ApplicationEvents reporting the processor as available, which is why the application
	 * listener refreshes the actions when that product starts or stops.
	 */
	public final ProfilerAction sendToProcessorAction =
			ProfilerActionBuilder.create()
				.name(Strings.printf(Messages.sendToProcessorActionName$, Product.PROCESSOR.label()))
				.icon("/graphics/icons/profiler/24x24/send.to.processor.png")
				.hotKey(Messages.sendToProcessorActionHotKey$)
				.handler(e -> host.runOperation(new SendToProcessor(host)))
				.build();

	public final ProfilerAction exitProfilerAction =
			ProfilerActionBuilder.create()
				.name(Messages.exitProfilerActionName$)
				.icon("/graphics/icons/common/24x24/exit.png")
				.handler(e -> host.runOperation(new ExitProfiler(host)))
				.build();

	/**
	 * Enabled only while part of a non-empty table is selected; see the partial-selection check in
	 * updateEditActions.
	 */
	public final ProfilerAction selectAllAction =
			ProfilerActionBuilder.create()
				.name(Messages.selectAllActionName$)
				.icon("/graphics/icons/common/24x24/select.all.png")
				.hotKey(Messages.selectAllActionHotKey$)
				.handler(e -> host.runOperation(new SelectAll(host)))
				.build();

	/**
	 * This action and toggleClusterNavigatorAction give their operations host.getState(), read at
	 * the moment the action fires, rather than the host itself.
	 */
	public final ProfilerAction toggleEnforceXformWindowsAction =
			ProfilerActionBuilder.create()
				.name(Messages.toggleEnforceXformWindowsActionName$)
				.hotKey(Messages.toggleEnforceXformWindowsActionHotKey$)
				.handler(e -> host.runOperation(new ToggleEnforceXformWindows(host.getState())))
				.build();

	/**
	 * Enabled only with an available profile and at least one selected compound.
	 */
	public final ProfilerAction rememberSelectionAction =
			ProfilerActionBuilder.create()
				.name(Messages.rememberSelectionActionName$)
				.icon("/graphics/icons/profiler/24x24/remember.selection.png")
				.handler(e -> host.runOperation(new RememberSelection(host)))
				.build();

	/**
	 * Enabled only while SelectionHistory.getRemembered() is non-empty, so it has nothing to
	 * restore until something has been remembered after the constructor's SelectionHistory.init().
	 */
	public final ProfilerAction restoreSelectionAction =
			ProfilerActionBuilder.create()
				.name(Messages.restoreSelectionActionName$)
				.icon("/graphics/icons/profiler/24x24/restore.selection.png")
				.hotKey(Messages.restoreSelectionActionHotkey$)
				.handler(e -> host.runOperation(new SelectionHistory(host)))
				.build();

	/**
	 * The constructor binds this action's text to ClusterSelectionMenus.textProperty(), in the
	 * same way as selectionMenuAction.
	 */
	public final ProfilerAction clusterSelectionAction  =
			ProfilerActionBuilder.create()
				.name(ClusterSelectionMenus.name())
				.graphic(ClusterSelectionMenus.graphic())
				.accelerator(ClusterSelectionMenus.accelerator())
				.handler(e -> host.runOperation(new ConfiguredOperation(host, new ClusterSelection(host))))
				.build();

	/**
	 * The three unit actions differ only in the ConcentrationUnit passed, which also supplies
	 * their labels. All three are enabled together whenever a profile is present.
	 */
	public final ProfilerAction mmolPerLitreAction =
			ProfilerActionBuilder.create()
				.name(ConcentrationUnit.MMOL_PER_LITRE.label())
				.handler(e -> host.runOperation(new ChangeConcentrationScale(host, ConcentrationUnit.MMOL_PER_LITRE)))
				.build();

	public final ProfilerAction micromolPerLitreAction =
			ProfilerActionBuilder.create()
				.name(ConcentrationUnit.MICROMOL_PER_LITRE.label())
				.handler(e -> host.runOperation(new ChangeConcentrationScale(host, ConcentrationUnit.MICROMOL_PER_LITRE)))
				.build();

	public final ProfilerAction mgPerDlitreAction =
			ProfilerActionBuilder.create()
				.name(ConcentrationUnit.MG_PER_DLITRE.label())
				.handler(e -> host.runOperation(new ChangeConcentrationScale(host, ConcentrationUnit.MG_PER_DLITRE)))
				.build();

	public final ProfilerAction toggleClusterNavigatorAction =
			ProfilerActionBuilder.create()
				.name(Messages.toggleClusterNavigatorActionName$)
				.handler(e -> host.runOperation(new ToggleClusterNavigator(host.getState())))
				.build();

	/**
	 * Passes the host and the compound table as looked up from the host at the time of the event.
	 */
	public final ProfilerAction changeCompoundTableColumnsAction =
			ProfilerActionBuilder.create()
			.name(UiStrings.changeCompoundTableColumnsActionName$)
			.icon("/graphics/icons/common/comptable/24x24/change.columns.png")
			.handler((e) -> host.runOperation(new ChangeCompoundTableColumns(host, host.getCompoundTable())))
			.build();

	/**
	 * Both snap actions run SnapToLine.snap, and the boolean picks the line: false for the sum
	 * line here, true for the subtraction line below. updateSelectionActions switches their labels
	 * between compound and cluster wording depending on whether clusters are selected.
	 */
	public final ProfilerAction snapOnSumLineAction =
			ProfilerActionBuilder.create()
				.name(Messages.snapOnSumLine$)
				.icon("/graphics/icons/profiler/24x24/snapCompound.png")
				.hotKey(",")
				.handler(e -> host.runOperation(new ConfiguredOperation(host, SnapToLine.snap(host, false))))
				.build();

	public final ProfilerAction snapOnSubtractionLineAction =
			ProfilerActionBuilder.create()
				.name(Messages.snapOnSubtractionLine$)
				.icon("/graphics/icons/profiler/24x24/snapCompound.png")
				.hotKey(";")
				.handler(e -> host.runOperation(new ConfiguredOperation(host, SnapToLine.snap(host, true))))
				.build();

	/**
	 * The three transform actions share TransformOperation and differ by Kind and flag. Clearing
	 * uses CLEAR_ALL_TRANSFORMS with false, removing locks uses CHANGE_LOCK_STATUS with false, and
	 * adding locks uses CHANGE_LOCK_STATUS with true.
	 */
	public final ProfilerAction clearTransformsAction =
			ProfilerActionBuilder.create()
				.name(Messages.clearTransforms$)
				.icon("/graphics/icons/profiler/24x24/clear.transforms.png")
				.handler(e -> host.runOperation(new TransformOperation(host, Kind.CLEAR_ALL_TRANSFORMS, false)))
				.build();

	public final ProfilerAction clearTransfLocksAction =
			ProfilerActionBuilder.create()
				.name(Messages.clearTransfLocks$)
				.icon("/graphics/icons/profiler/24x24/clear.lock.png")
				.hotKey(Messages.clearLockTransformHotKey$)
				.handler(e -> host.runOperation(new TransformOperation(host, Kind.CHANGE_LOCK_STATUS, false)))
				.build();

	public final ProfilerAction adjustTransfLocksAddLockAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustTransfLocksAddLockActionName$)
				.icon("/graphics/icons/profiler/24x24/add.lock.png")
				.hotKey(Messages.lockTransformHotKey$)
				.handler(e -> host.runOperation(new TransformOperation(host, Kind.CHANGE_LOCK_STATUS, true)))
				.build();

	public final ProfilerAction clearConcentrationsAction =
			ProfilerActionBuilder.create()
				.name(Messages.clearConcentrations$)
				.icon("/graphics/icons/profiler/24x24/clear.concentration.png")
				.handler(e -> host.runOperation(new ClearConcentrations(host)))
				.build();

	/**
	 * Enabled only when a selected compound has a cluster in the current transforms.
	 */
	public final ProfilerAction autofitAction =
			ProfilerActionBuilder.create()
				.name(Messages.autofitMenuName$)
				.icon("/graphics/icons/profiler/24x24/autofit.png")
				.hotKey(Messages.autofitLegacyHotKey$)
				.handler(e -> host.runOperation(new ConfiguredOperation(host, Autofit.create(host))))
				.build();

	/**
	 * Star, concentration lock and pin actions come in add and remove pairs built by static
	 * factories. Each pair is enabled from one predicate called with opposite test values: add
	 * when some selected compound lacks the state, remove when some selected compound has it.
	 */
	public final ProfilerAction addStarAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustStarsAddStarActionName$)
				.icon("/graphics/icons/profiler/24x24/add.star.png")
				.handler(e -> host.runOperation(StarActions.add(host)))
				.build();

	public final ProfilerAction addConcLockAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustConcLocksAddLockActionName$)
				.hotKey(Messages.lockConcentrationHotKey$)
				.icon("/graphics/icons/profiler/24x24/add.lock.png")
				.handler(e -> host.runOperation(ConcLockActions.add(host)))
				.build();

	public final ProfilerAction addPinAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustPinsAddPinActionName$)
				.icon("/graphics/icons/profiler/24x24/add.pin.png")
				.handler(e -> host.runOperation(PinActions.add(host)))
				.build();

	public final ProfilerAction assignColorsAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustColorsAssignActionName$)
				.icon("/graphics/icons/profiler/24x24/custom.color.png")
				.build();

	public final ProfilerAction chooseColorAction =
			ProfilerActionBuilder.create()
				.name(Messages.chooseColorActionName$)
				.icon("/graphics/icons/profiler/24x24/custom.color.png")
				.handler(e -> host.runOperation(new ChooseColor(host)))
				.build();

	public final ProfilerAction scaleConcentrationAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustConcScaleActionName$)
				.icon("/graphics/icons/profiler/24x24/scale.concentration.png")
				.handler(e -> host.runOperation(new ScaleConcentrations(host)))
				.build();

	public final ProfilerAction clearFitAction =
			ProfilerActionBuilder.create()
				.name(Messages.clearFitClearSelectedActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.fit.png")
				.handler(e -> host.runOperation(ClearFit.clear(host)))
				.build();

	public final ProfilerAction clearColorsAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustColorsClearActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.custom.color.png")
				.handler(e -> host.runOperation(ColorActions.clear(host)))
				.build();

	public final ProfilerAction unpinAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustPinsUnpinActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.pin.png")
				.handler(e -> host.runOperation(PinActions.remove(host)))
				.build();

	public final ProfilerAction unstarAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustStarsUnstarActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.star.png")
				.handler(e -> host.runOperation(StarActions.remove(host)))
				.build();

	public final ProfilerAction clearConcLocksAction =
			ProfilerActionBuilder.create()
				.name(Messages.clearConcLocks$)
				.icon("/graphics/icons/profiler/24x24/clear.lock.png")
				.hotKey(Messages.clearLockConcentrationHotKey$)
				.handler(e -> host.runOperation(ConcLockActions.clear(host)))
				.build();

	/**
	 * Enabled from anyFlagged with true, so it needs at least one selected compound that the model
	 * reports as flagged.
	 */
	public final ProfilerAction resetCompoundAction =
			ProfilerActionBuilder.create()
				.name(Messages.resetCompoundActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.everything.png")
				.hotKey(Messages.resetCompoundActionHotkey$)
				.handler(e -> host.runOperation(ResetCompound.reset(host)))
				.build();

	public final ProfilerAction spectralBinningAction =
			ProfilerActionBuilder.create()
				.name(Messages.spectralBinningActionName$)
				.icon("/graphics/icons/profiler/24x24/spectral.binning.png")
				.handler((e) -> host.runOperation(new SpectralBinning(host)))
				.build();

	public final ProfilerAction filterCompoundAction =
			ProfilerActionBuilder.create()
				.name(Messages.filterCompoundActionName$)
				.icon("/graphics/icons/profiler/24x24/location.filter.png")
				.handler((e) -> host.runOperation(new FilterCompound(host)))
				.build();

	public final ProfilerAction proposePhAction =
			ProfilerActionBuilder.create()
				.name(Messages.proposepH$)
				.icon("/graphics/icons/processor/24x24/calibrate.ph.png")
				.hotKey("shortcut+P")
				.handler(event -> host.runOperation(new ProposePh(host)))
				.build();

	/**
	 * Both fit actions run ConcentrationFit wrapped in a ConfiguredOperation, using create here
	 * and createNoGui for the variant below. updateBatchActions enables them under identical
	 * conditions.
	 */
	public final ProfilerAction fitConcentrationsAction =
			ProfilerActionBuilder.create()
				.name(Messages.fitConcentrationsMenuName$)
				.icon("/graphics/icons/profiler/24x24/autofit.png")
				.hotKey(Messages.autofitSelectedHotKey$)
				.handler(event -> host.runOperation(new ConfiguredOperation(host, ConcentrationFit.create(host))))
				.build();

	public final ProfilerAction fitConcentrationsNoGuiAction =
			ProfilerActionBuilder.create()
				.name(Messages.fitConcentrationsNoGUIMenuName$)
				.icon("/graphics/icons/profiler/24x24/autofit.png")
				.hotKey(Messages.autofitQuickSelectedHotKey$)
				.handler(event -> host.runOperation(new ConfiguredOperation(host, ConcentrationFit.createNoGui(host))))
				.build();

	/**
	 * exportDataAction and exportDmAction share ExportConcentrations and differ only in the
	 * boolean: false here, true for exportDmAction.
	 */
	public final ProfilerAction exportDataAction =
			ProfilerActionBuilder.create()
				.name(Messages.exportDataActionName$)
				.icon("/graphics/icons/profiler/24x24/export.concentrations.png")
				.handler(e -> host.runOperation(new ExportConcentrations(host, false)))
				.build();

	public final ProfilerAction exportDmAction =
			ProfilerActionBuilder.create()
				.name(Messages.exportDMActionName$)
				.icon("/graphics/icons/profiler/24x24/export.for.discoverm.png")
				.handler(e -> host.runOperation(new ExportConcentrations(host, true)))
				.build();

	/**
	 * The batch actions all construct a BatchRunner with the host and a BatchOperation value, and
	 * only that value differs between them.
	 */
	public final ProfilerAction batchLegacyAutoFitAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchLegacyAutoFitActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.LEGACY_AUTOFIT)))
				.build();

	public final ProfilerAction batchAutoFitAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchAutoFitActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.AUTOFIT)))
				.build();

	public final ProfilerAction batchEditAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchEditActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.edit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.EDIT)))
				.build();

	public final ProfilerAction batchImportProfileAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchImportProfileActionName$)
				.icon("/graphics/icons/common/24x24/import.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.PROFILE_IMPORT)))
				.build();

	public final ProfilerAction batchLinearFitAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchLinearFitActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.CONCENTRATION_FIT)))
				.build();

	public final ProfilerAction concentrationFitterAction =
			ProfilerActionBuilder.create()
				.name("Concentration Fitter (Selected Compounds)")
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.CONCENTRATION_FIT_SELECTED_COMPOUNDS)))
				.build();

	public final ProfilerAction batchSnapCompoundAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchSnapCompoundActionName$)
				.icon("/graphics/icons/profiler/24x24/snapCompound.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.COMPOUND_SNAPPING)))
				.build();

	public final ProfilerAction batchSnapSelectedCompoundsAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchSnapSelectedCompoundsActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.edit.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.COMPOUND_SNAPPING_SELECTED_COMPOUNDS)))
				.build();

	public final ProfilerAction batchSnapSelectedClustersAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchSnapSelectedClustersActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.edit.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.COMPOUND_SNAPPING_SELECTED_CLUSTERS)))
				.build();

	public final ProfilerAction batchLockSelectedClustersAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchLockSelectedClustersActionName$)
				.icon("/graphics/icons/profiler/24x24/add.lock.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.LOCK_SELECTED_CLUSTERS)))
				.build();

	public final ProfilerAction batchUnlockSelectedClustersAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchUnlockSelectedClustersActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.lock.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.UNLOCK_SELECTED_CLUSTERS)))
				.build();
	public final ProfilerAction batchLockSelectedCompoundsAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchLockSelectedCompoundsActionName$)
				.icon("/graphics/icons/profiler/24x24/add.lock.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.LOCK_SELECTED_COMPOUNDS)))
				.build();

	public final ProfilerAction batchUnlockSelectedCompoundsAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchUnLockSelectedCompoundsActionName$)
				.icon("/graphics/icons/profiler/24x24/clear.lock.png")
				.handler(e -> host.runOperation(new BatchRunner(host, BatchOperation.UNLOCK_SELECTED_COMPOUNDS)))
				.build();
	/**
	 * Declares the lambda parameter as ActionEvent. The other handlers let the type be inferred,
	 * with the same effect.
	 */
	public final ProfilerAction batchAlignAction =
			ProfilerActionBuilder.create()
				.name(Messages.batchAlignActionName$)
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((ActionEvent e) -> host.runOperation(new BatchRunner(host, BatchOperation.SPECTRAL_ALIGNMENT)))
				.build();

	/**
	 * The name given here is replaced on every update, because updateBatchActions sets the text
	 * from the active cluster's name.
	 */
	public final ProfilerAction batchCsiLineWidthAction =
			ProfilerActionBuilder.create()
				.name("Batch Set CSI Line Width from selected cluster")
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.CSI_FROM_CLUSTER_FIT)))
				.build();

	/**
	 * As with the CSI action, updateBatchActions overwrites this label with the active cluster's
	 * name and enables it only with a profile and a fit result.
	 */
	public final ProfilerAction batchEreticCorrectionAction =
			ProfilerActionBuilder.create()
				.name("Batch Eretic Concentration Correction Factor")
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((ActionEvent e) -> host.runOperation(new BatchRunner(host, BatchOperation.ERETIC_CORRECTION_FACTOR)))
				.build();

	public final ProfilerAction batchCnxProfileUpdateAction =
			ProfilerActionBuilder.create()
				.name("Batch cnx Pofile Update")
				.icon("/graphics/icons/profiler/24x24/batch.autofit.png")
				.handler((e) -> host.runOperation(new BatchRunner(host, BatchOperation.UPDATE_PROFILE_NEWLIB)))
				.build();

	/**
	 * updateBatchActions enables this action on the presence of a fit result alone, with no
	 * profile check.
	 */
	public final ProfilerAction configureClusterLimitsAction =
			ProfilerActionBuilder.create()
				.name("Configure Custom Cluster Limits")
				.icon("/graphics/icons/customizer/24x24/create.transform.png")
				.handler(e -> host.runOperation(new ConfigureClusterLimits(host)))
				.build();

	public final ProfilerAction generateOverwriteTransformAction =
			ProfilerActionBuilder.create()
				.name("Generate overwrite transform file")
				.icon("/graphics/icons/common/24x24/debug.red.png")
				.handler((e) -> host.runOperation(new GenerateOverwriteTransform(host, true)))
				.build();

	/**
	 * Enabled whenever a profile is loaded and non-null; see updateMiscActions.
	 */
	public final ProfilerAction regenerateSumLineAction =
			ProfilerActionBuilder.create()
				.name(Messages.regenerateSumLineActionName$)
				.icon("/graphics/icons/common/24x24/debug.red.png")
				.handler((e) -> host.runOperation(new RegenerateSumLine(host)))
				.build();

	/**
	 * Enabled only when a selected compound's model concentration differs from its unlocked
	 * transform concentration and the transforms are not empty.
	 */
	public final ProfilerAction adjustConcMaximumAction =
			ProfilerActionBuilder.create()
				.name(Messages.adjustConcMaximumActionName$)
				.icon("/graphics/icons/profiler/24x24/maximum.concentration.png")
				.handler((e) -> host.runOperation(ConcentrationMaximum.create(host)))
				.build();

	public final ProfilerAction calculateMatchFactorsAction =
			ProfilerActionBuilder.create()
				.name(Messages.calculateMatchFactors$)
				.icon("/graphics/icons/profiler/24x24/maximum.concentration.png")
				.handler((e) -> host.runOperation(new CalculateMatchFactors(host)))
				.build();

	public final ProfilerAction calculateConcConfIntervalAction =
			ProfilerActionBuilder.create()
				.name(Messages.calculateConcConfInterval$)
				.icon("/graphics/icons/profiler/24x24/maximum.concentration.png")
				.handler((e) -> host.runOperation(new CalculateConcConfInterval(host)))
				.build();

	public final ProfilerAction doThatThingAction =
			ProfilerActionBuilder
				.create()
				.name("do that thing")
				.icon("/graphics/icons/common/24x24/debug.red.png")
				.handler(event -> host.runOperation(new DoThatThing(host)))
				.build();

	public final ProfilerAction getInfoAction =
			ProfilerActionBuilder
				.create()
				.name("get info")
				.icon("/graphics/icons/common/24x24/debug.red.png")
				.handler(event -> host.runOperation(new GetInfo(host)))
				.build();

	/**
	 * Java runs super(profilerHost) first, then the field initialisers that build the actions,
	 * then the rest of this body. The listener fields' null initialisers therefore run before
	 * installListeners, so the listeners stored there are kept.
	 */
	public ProfilerActions(ProfilerHost profilerHost)
	{
		super(profilerHost);

		host = profilerHost;

		// Runs before installListeners, so it has been called before any listener can trigger
		// updateActions, which reads SelectionHistory.getRemembered().
		SelectionHistory.init();
		installListeners();

		// Bind in the UI...

		selectionMenuAction.textProperty().bind(SelectionMenus.textProperty());
		// While bound, these two actions' text follows the menu classes. None of the update
		// methods set text on them, since a bound JavaFX property rejects direct sets.
		clusterSelectionAction.textProperty().bind(ClusterSelectionMenus.textProperty());
	}

	@Override
	public void dispose()
	{
		// Unbinding comes first, then removeListeners detaches the four listeners, and
		// super.dispose runs last.
		selectionMenuAction.textProperty().unbind();
		clusterSelectionAction.textProperty().unbind();

		removeListeners();

		super.dispose();
	}

	// Install listeners which need to be removed later
	private void installListeners()
	{
		// Only starts and stops of the processor and library manager products trigger a refresh.
		// Events for any other product are ignored.
		profilerListener = new ApplicationListener()
		{
			@Override
			public void applicationStopped(Product product)
			{
				if (product == Product.PROCESSOR || product == Product.LIBMAN)
				{
					updateActions();
				}
			}

			@Override
			public void applicationStarted(Product product)
			{
				if (product == Product.PROCESSOR || product == Product.LIBMAN)
				{
					updateActions();
				}
			}
		};
		ApplicationEvents.getInstance().addListener(profilerListener);

		// Changes or resets across all transforms always refresh. A single compound's transform
		// change refreshes only when its key matches the state's current spectrum as judged by
		// Utils.same. The viewUpdatesEnabled flag is not consulted.
		fitListener = new FitCallbacks()
		{
			@Override
			public void transformsChanged()
			{
				updateActions();
			}

			@Override
			public void transformsReset()
			{
				updateActions();
			}

			@Override
			public void compoundTransformChanged(CompoundKey spectrum, boolean viewUpdatesEnabled)
			{
				if (Utils.same(spectrum, host.getState().getSpectrum()))
				{
					updateActions();
				}
			}

		};
		host.getState().getTransforms().addListener(fitListener);

		CompoundRegistry registry = CompoundRegistryFactory.instance();

		// Additions and removals refresh only when they are not user actions, while a reload
		// refreshes whatever its flag says.
		registryListener = new CompoundChangeCallbacks()
		{
			@Override
			public void compoundRemoved(CompoundEntry entry, String specID, boolean isUserAction)
			{
				if (!isUserAction)
				{
					updateActions();
				}
			}

			@Override
			public void compoundAdded(CompoundEntry entry, String specID, boolean isUserAction)
			{
				if (!isUserAction)
				{
					updateActions();
				}
			}

			@Override
			public void compoundsReloaded(boolean isUserAction)
			{
				updateActions();
			}
		};

		// Any change to the table's item list refreshes the actions. Several predicates depend on
		// the row count, such as the partial-selection test and the empty-table test.
		itemsListener = c ->
		{
			updateActions();
		};

		// Registration with the registry and the table's item list is deferred through
		// host.runLater, while the application and transform listeners are registered at once.
		// Until the deferred task runs, registry and table item changes do not call updateActions.
		// The registry instance is captured above, while the table is looked up when the task
		// runs.
		host.runLater(() ->
		{
			registry.addListener(registryListener);
			host.getCompoundTable().getItems().addListener(itemsListener);
		});
	}

	private void removeListeners()
	{
		// Each removal mirrors a registration in installListeners and uses the same field, so each
		// field must still hold the instance that was added. The registry is fetched again from
		// CompoundRegistryFactory.instance() rather than reused.
		ApplicationEvents.getInstance().removeListener(profilerListener);
		host.getState().getTransforms().removeListener(fitListener);
		CompoundRegistryFactory.instance().removeListener(registryListener);
		host.getCompoundTable().getItems().removeListener(itemsListener);
	}

	/**
	 * Busy stays raised for the whole refresh. The superclass update runs first, then the five
	 * groups below. Each group rereads the state, and the groups in this class set disjoint sets
	 * of actions, so their relative order does not change the outcome.
	 */
	@Override
	protected void updateActions()
	{
		// Busy is set while the actions are updated and cleared at the end.
		Busy.set(true);

		super.updateActions();
		updateFileActions();
		updateEditActions();
		updateSelectionActions();
		updateBatchActions();
		updateMiscActions();
		Busy.set(false);
	}

	private void updateFileActions()
	{
		// profileAvailable needs both hasProfile and a non-null profile. Opening a spectrum and
		// exiting need only hasProfile.
		ProfilerState state = host.getState();
		CompoundModel model = state.getModel();
		Profile profile = state.getProfile();
		boolean hasProfile = state.hasProfile();
		boolean profileAvailable = hasProfile && profile != null;
		boolean locked = state.isLocked();

		CompoundTable table = host.getCompoundTable();
		// A table counts as empty when it has no rows or no columns. For example, 10 rows with 0
		// columns still disables the compound table export.
		boolean emptyTable = table.getItems().size() == 0 || table.getColumns().size() == 0;

		openSpectrumAction.setEnabled(hasProfile);
		saveAction.setEnabled(profileAvailable && state.canSave() && !locked);
		saveAsAction.setEnabled(profileAvailable && !locked);
		closeSpectrumAction.setEnabled(profileAvailable);
		// These two exports need a model with at least one entry. The table export below checks
		// the table instead of the model size.
		exportProfiledPackAction.setEnabled(profileAvailable && model != null && model.size() > 0);
		exportProfiledCompoundsAction.setEnabled(profileAvailable && model != null && model.size() > 0);
		exportCompoundTableAction.setEnabled(profileAvailable && model != null && !emptyTable);
		importMetaProfileAction.setEnabled(profileAvailable);
		importMetaProfileCopyAction.setEnabled(profileAvailable);
		sendToProcessorAction.setEnabled(profileAvailable && ApplicationEvents.getInstance().isAvailable(Product.PROCESSOR));
		exitProfilerAction.setEnabled(hasProfile);
	}

	private void updateEditActions()
	{
		ProfilerState state = host.getState();
		CompoundModel model = state.getModel();
		Profile profile = state.getProfile();
		boolean hasSelection =  state.getSelectedCompounds().size() > 0;
		boolean hasProfile = state.hasProfile();
		boolean profileAvailable = hasProfile && profile != null && model != null;
		CompoundTable table = host.getCompoundTable();
		// Example: 3 selected compounds against 5 rows gives true, and 5 against 5 gives false
		// because nothing is left to select. An empty table gives false. The state's selected
		// count is compared with the table's row count, so any mismatch between the two makes it
		// true.
		boolean profilePartiallySelected = profileAvailable && (state.getSelectedCompounds().size() != table.getItems().size()) && (table.getItems().size() > 0);

		// Here the fit check uses state.isFitted(), whereas the selection and batch updates test
		// getFitResult() != null.
		boolean hasFitResult = state.isFitted();
		Cluster activeCluster = state.getActiveCluster();
		// A null active cluster counts as size 0. Both cluster fit actions therefore need an
		// available profile with a model, a fit, and an active cluster with at least one member.
		int clusterSize = activeCluster == null? 0: activeCluster.size();
		boolean fitClusterPossible = profileAvailable && hasFitResult && clusterSize > 0;

		selectAllAction.setEnabled(profilePartiallySelected);
		toggleEnforceXformWindowsAction.setEnabled(hasProfile);
		rememberSelectionAction.setEnabled(profileAvailable && hasSelection);
		restoreSelectionAction.setEnabled(profileAvailable && !SelectionHistory.getRemembered().isEmpty());
		mgPerDlitreAction.setEnabled(hasProfile);
		mmolPerLitreAction.setEnabled(hasProfile);
		micromolPerLitreAction.setEnabled(hasProfile);
		toggleClusterNavigatorAction.setEnabled(profileAvailable);
		changeCompoundTableColumnsAction.setEnabled(hasProfile);
		fitClusterAction.setEnabled(fitClusterPossible);
		fitClusterSumAction.setEnabled(fitClusterPossible);
	}

	private void updateSelectionActions()
	{
		ProfilerState state = host.getState();
		CompoundModel model = state.getModel();
		Profile profile = state.getProfile();
		Set<CompoundKey> compounds = state.getSelectedCompounds();
		Set<EntryKey> clusters = state.getSelectedClusters();
		Transforms transforms = state.getTransforms();

		// If no profile loaded or no data, nothing to do.
		//
		boolean hasProfile = state.hasProfile() && profile != null && model != null && !compounds.isEmpty();

		// The local hasProfile above also requires a non-empty compound selection, unlike the
		// same-named flag in the other update methods. Every action gated on it is disabled when
		// nothing is selected, and hasKnown is only computed in that case.
		boolean hasKnown = hasProfile? hasKnownCompound(model, compounds): false;
		boolean hasFitResult = state.getFitResult() != null;

		// Use the selected clusters if there are any. Otherwise collect the
		// members of the clusters that hold the selected compounds.
		//
		Set<EntryKey> affectedCompounds = new HashSet<>();

		// Selected clusters take precedence, and the selected compounds are then ignored for the
		// affected set.
		if (clusters.size() != 0)
		{
			affectedCompounds.addAll(clusters);
		}
		else
		{
			// Example: with no clusters selected and compounds A and B both in a cluster whose
			// members are A, B and D, the set becomes {A, B, D} once each. A compound with no
			// cluster adds nothing.
			for (CompoundKey compound: compounds)
			{
				Cluster cluster = transforms.getCluster(compound);

				if (cluster != null)
				{
					affectedCompounds.addAll(ClusterUtils.compoundsOf(cluster));
				}
			}
		}

		// anyUnlockedTransform is true if any affected entry is not transform-locked.
		// anyLockedTransform is true if any is transform-locked. They are always opposites unless
		// the set is empty, in which case both are false.
		boolean anyUnlockedTransform = model != null && anyEntryTransformLocked(model, affectedCompounds, false);
		boolean anyLockedTransform = model != null && anyEntryTransformLocked(model, affectedCompounds, true);
		// These helpers dereference the model, so they are skipped when there is none: selected
		// clusters fill the affected set even without a model.
		boolean anyWithTransform = model != null && hasClearableTransform(model, affectedCompounds);

		// These flags choose singular or plural wording. Two selected clusters pluralise the
		// cluster-based labels, while a single selected compound keeps the compound labels
		// singular.
		boolean multipleClusters = state.getSelectedClusters().size() > 1;
		boolean anyMultipleCompounds = state.getSelectedCompounds().size() > 1;

		// The helpers return true at the first compound whose state equals the test value. canStar
		// is true when some selected compound is not starred, and canLock is true when some
		// selected compound is not concentration-locked.
		boolean canStar = hasProfile && anyStarred(model, compounds, false);
		boolean canLock = hasProfile && anyConcLocked(model, compounds, false);
		// hasConcentrations is true when any selected compound has a cluster in the transforms,
		// and autofit and both snap actions require it.
		boolean hasConcentrations = hasClusteredCompound(compounds);

		autofitAction.setEnabled(hasProfile && hasConcentrations);


		addStarAction.setEnabled(canStar);
		addStarAction.setText(Messages.pluralize(Messages.adjustStarsAddStarActionName$, anyMultipleCompounds));

		addConcLockAction.setEnabled(canLock);
		addConcLockAction.setText(Messages.pluralize(Messages.adjustConcLocksAddLockActionName$, anyMultipleCompounds));

		boolean canPin = hasProfile && anyPinned(model, compounds, false);

		addPinAction.setEnabled(canPin);

		assignColorsAction.setEnabled(hasProfile);

		// "Choose Color..." is only updated when the feature is enabled.

		if (Features.isEnabled())
		{
			// When the feature check fails, this action keeps whatever enabled state it had
			// before.
			chooseColorAction.setEnabled(hasProfile);
		}

		// Scaling needs a known compound in the selection and a selected
		// compound that is not concentration-locked.

		scaleConcentrationAction.setEnabled(hasProfile && hasKnown && canLock);

		// canBinKnowns repeats the known-compound test on the same inputs as hasKnown.
		// canBinFlagged is true when a selected compound has a fit in the model.
		boolean canBinKnowns = hasProfile && hasKnownCompound(model, compounds);
		boolean canBinFlagged = hasProfile && hasFittedCompound(model, compounds);

		// Snapping also needs an affected entry that is not transform-locked. With clusters
		// selected this is judged over those clusters, otherwise over all members of the selected
		// compounds' clusters.
		snapOnSumLineAction.setEnabled(hasProfile && hasConcentrations && anyUnlockedTransform);
		snapOnSubtractionLineAction.setEnabled(hasProfile && hasConcentrations && anyUnlockedTransform);

		// With no clusters selected the labels use compound wording pluralised by the compound
		// count. Otherwise they use cluster wording pluralised by the cluster count.
		if (state.getSelectedClusters().isEmpty())
		{
			snapOnSumLineAction.setText(Messages.pluralize(Messages.snapOnSumLine$, anyMultipleCompounds));
			snapOnSubtractionLineAction.setText(Messages.pluralize(Messages.snapOnSubtractionLine$, anyMultipleCompounds));
		}
		else	// Change the message for the case that a cluster is selected
		{
			snapOnSumLineAction.setText(Messages.pluralize(Messages.snapSelectedClustersOnSumLine$, multipleClusters));
			snapOnSubtractionLineAction.setText(Messages.pluralize(Messages.snapSelectedClustersOnSubLine$, multipleClusters));
		}

		clearConcentrationsAction.setEnabled(canBinKnowns && canLock);
		clearConcentrationsAction.setText(Messages.pluralize(Messages.clearConcentrations$, anyMultipleCompounds));

		// Clearing a fit needs either a known selected compound or a selected compound with a fit.
		clearFitAction.setEnabled(canBinKnowns || canBinFlagged);

		boolean anyColors = hasProfile && anyTransformLocked(model, compounds, true);

		clearColorsAction.setEnabled(anyColors);

		boolean anyPins = hasProfile && anyPinned(model, compounds, true);

		unpinAction.setEnabled(anyPins);

		boolean anyStars = hasProfile && anyStarred(model, compounds, true);

		unstarAction.setEnabled(anyStars);

		// Enabled when at least one selected compound is concentration-locked, the opposite test
		// to addConcLockAction.
		boolean anyConcentrationLocks = hasProfile && anyConcLocked(model, compounds, true);
		clearConcLocksAction.setEnabled(anyConcentrationLocks);
		clearConcLocksAction.setText(Messages.pluralize(Messages.clearConcLocks$, anyMultipleCompounds));

		boolean anyTransformLocks = hasProfile && anyFlagged(model, compounds, true);

		resetCompoundAction.setEnabled(anyTransformLocks);

		// Enabled when an affected entry is neither pinned nor transform-locked. Its label is
		// pluralised when there is no fit result rather than by selection count.
		clearTransformsAction.setEnabled(anyWithTransform);

		clearTransformsAction.setText(Messages.pluralize(Messages.clearTransforms$, !hasFitResult));
		// These two are judged over the affected entries and not gated on the local hasProfile.
		// With clusters selected and a model present, they can be enabled while no compound is
		// selected.
		adjustTransfLocksAddLockAction.setEnabled(anyUnlockedTransform);
		adjustTransfLocksAddLockAction.setText(Messages.pluralize(Messages.adjustTransfLocksAddLockActionName$, multipleClusters));
		clearTransfLocksAction.setEnabled(anyLockedTransform);
		clearTransfLocksAction.setText(Messages.pluralize(Messages.clearTransfLocks$, multipleClusters));
	}

	private void updateBatchActions()
	{
		// hasModel here means a non-null model with at least one entry. hasTableSelection reads
		// the table's own selected items, separately from the state's selections.
		ProfilerState state = host.getState();
		Profile profile = state.getProfile();
		boolean hasProfile = state.hasProfile();
		boolean profileAvailable = hasProfile && profile != null;
		CompoundModel model = state.getModel();
		boolean hasModel = model != null && model.size() > 0;
		boolean hasTableSelection = host.getCompoundTable().getSelectedItems().size() > 0;
		boolean hasFitResult = state.getFitResult() != null;
		boolean hasSelectedClusters = !state.getSelectedClusters().isEmpty();
		boolean hasSelectedCompounds = !state.getSelectedCompounds().isEmpty();
		boolean multipleClusters = state.getSelectedClusters().size() > 1;
		boolean anyMultipleCompounds = state.getSelectedCompounds().size() > 1;

		// These actions need only hasProfile, not profileAvailable, so they can be enabled while
		// getProfile() returns null.
		spectralBinningAction.setEnabled(hasProfile);
		filterCompoundAction.setEnabled(profileAvailable);
		exportDataAction.setEnabled(hasProfile);
		exportDmAction.setEnabled(hasProfile);
		batchAutoFitAction.setEnabled(hasProfile);
		batchEditAction.setEnabled(hasProfile);
		batchImportProfileAction.setEnabled(hasProfile);

		// Alignment, CSI line width and Eretic correction need a fit result as well as a profile.
		batchAlignAction.setEnabled(hasProfile && hasFitResult);
		batchSnapSelectedClustersAction.setEnabled(hasProfile && hasSelectedClusters);
		batchSnapSelectedCompoundsAction.setEnabled(hasProfile && hasSelectedCompounds);
		batchUnlockSelectedClustersAction.setEnabled(hasProfile && hasSelectedClusters);
		batchLockSelectedClustersAction.setEnabled(hasProfile && hasSelectedClusters);
		batchUnlockSelectedCompoundsAction.setEnabled(hasProfile && hasSelectedCompounds);
		batchLockSelectedCompoundsAction.setEnabled(hasProfile && hasSelectedCompounds);
		// The selected-compound fitter needs an available profile, a non-empty model and selected
		// compounds. The two fit actions accept either a non-empty model or a table selection.
		concentrationFitterAction.setEnabled(profileAvailable && hasModel && hasSelectedCompounds );
		proposePhAction.setEnabled(profileAvailable);
		fitConcentrationsAction.setEnabled(profileAvailable && (hasModel || hasTableSelection ));
		fitConcentrationsNoGuiAction.setEnabled(profileAvailable && (hasModel || hasTableSelection ));
		batchSnapSelectedClustersAction.setText(Messages.pluralize(Messages.batchSnapSelectedClustersActionName$, multipleClusters));
		batchSnapSelectedCompoundsAction.setText(Messages.pluralize(Messages.batchSnapSelectedCompoundsActionName$, anyMultipleCompounds));
		batchUnlockSelectedClustersAction.setText(Messages.pluralize(Messages.batchUnlockSelectedClustersActionName$, multipleClusters));
		batchLockSelectedClustersAction.setText(Messages.pluralize(Messages.batchLockSelectedClustersActionName$, multipleClusters));
		batchUnlockSelectedCompoundsAction.setText(Messages.pluralize(Messages.batchUnLockSelectedCompoundsActionName$, anyMultipleCompounds));
		batchLockSelectedCompoundsAction.setText(Messages.pluralize(Messages.batchLockSelectedCompoundsActionName$, anyMultipleCompounds));

		// Example: an active cluster whose getName() returns "C1" gives "Batch CSI Line Width from
		// C1". With no active cluster the text ends in "selected cluster".
		String clusterName = host.getState().getActiveCluster() == null? "selected cluster": host.getState().getActiveCluster().getName();
		batchCsiLineWidthAction.setEnabled(hasProfile && hasFitResult);
		batchCsiLineWidthAction.setText("Batch CSI Line Width from " + clusterName);
		batchEreticCorrectionAction.setEnabled(hasProfile && hasFitResult);
		batchEreticCorrectionAction.setText("Batch Concentration Correction Factor from Eretic and " + clusterName);
		configureClusterLimitsAction.setEnabled(hasFitResult);

	}

	private void updateMiscActions()
	{
		ProfilerState state = host.getState();
		Profile profile = state.getProfile();
		CompoundModel model = state.getModel();
		Set<CompoundKey> compounds = state.getSelectedCompounds();
		// hasProfile needs a non-null profile. The selection check below also needs a model and at
		// least one selected compound.
		boolean hasProfile = state.hasProfile() && profile != null;

		// Compounds must be selected.

		boolean hasSelection = hasProfile? model != null && !compounds.isEmpty(): false;

		regenerateSumLineAction.setEnabled(hasProfile);

		// The && chain stops at the first false value, so hasChangedTransform runs only when there
		// is a selection, and before the transforms emptiness test.
		boolean refitZoom = hasSelection && hasChangedTransform(compounds) && !state.getTransforms().isEmpty();

		adjustConcMaximumAction.setEnabled(refitZoom);
	}

	/**
	 * @return	True if the compound map has at least one profiled (known) compound
	 */
	private boolean hasKnownCompound(CompoundModel model, Set<CompoundKey> compounds)
	{
		// Returns false for a null model or an empty set, and stops at the first compound
		// model.isKnown accepts.
		boolean hasKnown = false;

		if (model != null)
		{
			for (CompoundKey compound: compounds)
			{
				if (model.isKnown(compound))
				{
					hasKnown = true;
					break;
				}
			}
		}

		return hasKnown;
	}

	/**
	 * @return	True if at least one of the compounds has a fit in the model
	 */
	private boolean hasFittedCompound(CompoundModel model, Set<CompoundKey> compounds)
	{
		// Returns false for a null model or an empty set, and stops at the first compound that
		// model.hasFit accepts.
		boolean hasFit = false;

		if (model != null)
		{
			for (CompoundKey compound: compounds)
			{
				if (model.hasFit(compound))
				{
					hasFit = true;
					break;
				}
			}
		}

		return hasFit;
	}

	/**
	 * The test argument picks the state sought: false asks whether some compound is unstarred,
	 * true whether some is starred. For a selection with A starred and B not, both calls return
	 * true, so add and remove are both enabled. model.getState is dereferenced without a null
	 * check, so every key passed needs a state in the model.
	 */
	private boolean anyStarred(CompoundModel model, Set<CompoundKey> compounds, boolean test)
	{
		boolean hasState = false;

		if (model != null)
		{
			for (CompoundKey compound: compounds)
			{
				if (model.getState(compound).isStarred() == test)
				{
					hasState = true;
					break;
				}
			}
		}

		return hasState;
	}

	/**
	 * Same search for concentration locks. The call with false drives canLock, which also gates
	 * scaling and clearing concentrations.
	 */
	private boolean anyConcLocked(CompoundModel model, Set<CompoundKey> compounds, boolean test)
	{
		boolean hasState = false;

		if (model != null)
		{
			for (CompoundKey compound: compounds)
			{
				if (model.getState(compound).isConcLocked() == test)
				{
					hasState = true;
					break;
				}
			}
		}

		return hasState;
	}

	/**
	 * Reads model.isFlagged directly rather than the compound's state object. It is called with
	 * true to enable resetCompoundAction.
	 */
	private boolean anyFlagged(CompoundModel model, Set<CompoundKey> compounds, boolean test)
	{
		boolean hasState = false;

		if (model != null)
		{
			for (CompoundKey compound: compounds)
			{
				if (model.isFlagged(compound) == test)
				{
					hasState = true;
					break;
				}
			}
		}

		return hasState;
	}

	/**
	 * Same search for pins. False enables pinning and true enables unpinning.
	 */
	private boolean anyPinned(CompoundModel model, Set<CompoundKey> compounds, boolean test)
	{
		boolean hasState = false;

		if (model != null)
		{
			for (CompoundKey compound: compounds)
			{
				if (model.getState(compound).isPinned() == test)
				{
					hasState = true;
					break;
				}
			}
		}

		return hasState;
	}

	/**
	 * Unlike the other state searches, this one also returns false for a null or empty set before
	 * looping.
	 */
	private boolean anyTransformLocked(CompoundModel model, Set<CompoundKey> compounds, boolean test)
	{
		boolean hasState = false;

		if (model != null && compounds != null && !compounds.isEmpty())
		{
			for (CompoundKey compound: compounds)
			{
				if (model.getState(compound).isTransformLocked() == test)
				{
					hasState = true;
					break;
				}
			}
		}

		return hasState;
	}

	// True if a selected compound's concentration differs from its unlocked transform concentration
	private boolean hasChangedTransform(Set<CompoundKey> compounds)
	{
		// Null keys are skipped, and the loop stops at the first qualifying compound. The assert
		// is checked only when the JVM runs with assertions enabled.
		boolean hasChange = false;
		CompoundModel model = host.getState().getModel();

		if (model != null && compounds != null)
		{
			Transforms transforms = host.getState().getTransforms();

			for (CompoundKey compound: compounds)
			{
				if (compound != null)
				{
					Concentration existingConc = model.getConcentration(compound);
					Concentration transformConc = transforms.getConcentration(compound);
					assert existingConc != null && transformConc != null;

					// A differing concentration counts only when the transform's concentration is
					// not locked. Equal concentrations never count.
					if (!existingConc.equals(transformConc))
					{
						if (!transformConc.isLocked())
						{
							hasChange = true;
							break;
						}
					}
				}
			}
		}

		return hasChange;
	}

	private boolean hasClusteredCompound(Set<CompoundKey> compounds)
	{
		// Returns false without a model even though membership is read from the transforms. A
		// compound counts when transforms.getCluster returns non-null for it.
		boolean hasCluster = false;

		if (host.getState().getModel() != null && compounds != null)
		{
			Transforms transforms = host.getState().getTransforms();

			for (CompoundKey compound: compounds)
			{
				if (compound != null && transforms.getCluster(compound) != null)
				{
					hasCluster = true;
					break;
				}
			}
		}

		return hasCluster;
	}

	private boolean anyEntryTransformLocked(CompoundModel model, Set<EntryKey> compounds, boolean test)
	{
		// An empty set returns false before the model is touched.
		if (compounds.isEmpty())
		{
			return false;
		}

		// Returns true at the first entry whose transform lock equals test. If the set holds both
		// locked and unlocked entries, the calls with false and with true both return true.
		for (EntryKey compound: compounds)
		{
			if (model.getState(compound).isTransformLocked() == test)
			{
				return true;
			}
		}

		return false;
	}

	// True if an entry is neither pinned nor transform-locked
	private boolean hasClearableTransform(CompoundModel model, Set<EntryKey> compounds)
	{
		// Example: entries pinned P, locked L and free F give true because of F. Only P and L give
		// false.
		if (compounds.isEmpty())
		{
			return false;
		}

		for (EntryKey compound: compounds)
		{
			if (!model.getState(compound).isPinned())
			{
				if (!model.getState(compound).isTransformLocked())
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * These fields are assigned in installListeners and read in removeListeners. They are typed as
	 * the listener interfaces, while the instances are the callback classes created there.
	 * itemsListener is a raw ListChangeListener, so its lambda receives the change without a type
	 * argument.
	 */
	private ApplicationListener profilerListener = null;
	private FitListener fitListener = null;
	private CompoundChangeListener registryListener = null;
	private ListChangeListener itemsListener = null;
}
