/*
 * Builds the closing page of the batch edit wizard: a marked-up text flow that states the chosen
 * action, how many compounds, clusters and files it covers, and any warnings. Everything is read
 * from the wizard's BatchEditModel. The step renders once when it is constructed, then again on
 * each event the model sends to a listener kept in a field, so the text follows changes made on
 * earlier steps. refreshSummary builds one string per action type, appends the file count and
 * finish lines for most types, then parses the whole string with Markup into the flow's children.
 * dispose must run to detach that listener from the model.
 */
package bratenia.ccma.batch.wizard;

import bratenia.ccma.application.format.NumberFormats;
import bratenia.ccma.core.model.events.ModelListener;
import bratenia.ccma.core.ui.controls.MarkupTextFlow;
import bratenia.ccma.core.ui.dialogs.wizard.Wizard;
import bratenia.ccma.core.ui.dialogs.wizard.WizardStep;
import bratenia.ccma.core.ui.markup.Markup;
import bratenia.ccma.profiler.actions.Messages;

import com.google.common.base.Joiner;

import java.text.Format;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.scene.layout.Region;
import javafx.scene.text.TextFlow;

import static bratenia.ccma.profiler.actions.Messages.pluralize;
import static bratenia.ccma.profiler.actions.Messages.printf;

/**
 * The summary step that describes the batch editing operation.
 *
 */
final class BatchEditSummaryStep
    extends WizardStep
{
    /**
     * The format for concentration scale factors.
     */
    private static final Format scaleFormat = NumberFormats.decimal();

    /**
     * The summary flow.
     */
    private final TextFlow summaryFlow;

    /**
     * The model change listener.
     */
    private ModelListener refreshListener;

    /**
     * Constructs a summary step.
     *
     * @param parent containing panel
     */
    public BatchEditSummaryStep(Wizard parent)
    {
        super("summaryStep", parent, Messages.batchEditWiz5Summary$);
        // The flow must exist before buildLayout adds it to the step's children.
        summaryFlow = new MarkupTextFlow();

        // Order matters: the flow is placed first, and the listener is registered before the first
        // refresh so no later model change is missed. refreshSummary then fills the flow once, so
        // the step shows text before any event arrives.
        buildLayout();
        addListener();
        refreshSummary();
        setFinalStep(true);
    }

    @Override
    protected void dispose()
    {
        // Detaches the listener registered in the constructor; otherwise the model keeps the
        // lambda, which refers to this step, and keeps refreshing a discarded flow.
        removeListener();
    }

    private void buildLayout()
    {
        // USE_PREF_SIZE keeps the flow at its preferred size, so it is not stretched to fill its
        // parent.
        summaryFlow.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        // Spaces out the summary lines, since the summary is built from several newline-separated
        // sentences and warnings.
        summaryFlow.setStyle("-fx-line-spacing: 1.5em;");
        getChildren().add(summaryFlow);
    }

    private void addListener()
    {
        // The lambda is kept in a field because removeListener must pass the same instance; a
        // newly created lambda would not be the one that was registered.
        refreshListener = event -> refreshSummary();

        ((BatchEditModel) getWizard().getModel()).addListener(refreshListener);
    }

    private void removeListener()
    {
        ((BatchEditModel) getWizard().getModel()).removeListener(refreshListener);
    }

    /**
     * Maps each chosen clear option to its message label in EnumSet iteration order, which is the
     * enum's declaration order. An option without a case here adds no label, so the list can be
     * shorter than the set, and an empty set gives an empty list.
     */
    private List<String> clearOptionLabels(EnumSet<BatchEditModel.ClearOption> clearOptions)
    {
        List<String> optionLabels = new ArrayList<>();
        for (BatchEditModel.ClearOption option : clearOptions)
        {
            switch (option)
            {
                case FIT:
                    optionLabels.add(Messages.batchEditWiz5ClearFitsTxt$);
                    break;
                case STAR:
                    optionLabels.add(Messages.batchEditWiz5ClearStarsTxt$);
                    break;
                case CONC_LOCKS:
                    optionLabels.add(Messages.batchEditWiz5ClearConcLocksTxt$);
                    break;
                case TRANSF_LOCKS:
                    optionLabels.add(Messages.batchEditWiz5ClearTransfLocksTxt$);
                    break;
                case PIN:
                    optionLabels.add(Messages.batchEditWiz5ClearPinsTxt$);
                    break;
                case COLOR:
                    optionLabels.add(Messages.batchEditWiz5ClearColorsTxt$);
                    break;
                default:
                    break;
            }
        }
        return optionLabels;
    }

    private void refreshSummary()
    {
        // The cast assumes the wizard was built with a BatchEditModel, as BatchSnapWizard and
        // CsiLineWidthWizard are.
        BatchEditModel model = (BatchEditModel) getWizard().getModel();

        BatchEditModel.ActionType type = model.getActionType();
        int nbProfiledCompounds = model.getCompounds().size();
        int nbClusters = model.getClusters().size();
        boolean allCompounds = model.isAllCompounds();
        // Compound wording is plural when more than one compound is chosen or when all compounds
        // are targeted. For example, 1 compound gives singular, 0 compounds also gives singular,
        // and the all-compounds choice gives plural whatever the count. Cluster wording depends
        // only on the cluster count.
        boolean isPlural = nbProfiledCompounds > 1 || allCompounds;
        boolean isPluralClusters = nbClusters > 1;

        // Stays empty when the action type has no case below, which leaves only the file lines.
        String summaryTxt = "";

        // Produce the action summary text first
        switch (type)
        {
            // For all compounds, the fixed all-compounds text replaces the counted one. Otherwise
            // the counted text is followed by the overwrite line, whose form pluralize picks from
            // isOverwriteExisting rather than from a count.
            case LEGACYAUTO_FIT:
                if (model.isAllCompounds())
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt3$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$,
                            printf(pluralize(Messages.batchEditWiz5FitDescTxt$, isPlural), nbProfiledCompounds));

                    // Show overwrite warnings
                    summaryTxt += "\n" + pluralize(Messages.batchEditClobberFitsDescTxt$, model.isOverwriteExisting());
                }
                break;
            case AUTO_FIT:
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt3$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$,
                            printf(pluralize(Messages.batchEditWiz5FitDescTxt$, isPlural), nbProfiledCompounds));

                }
                // Appended whatever compounds are chosen; the bracketed parts are markup that
                // Markup.parse turns into styled text.
                summaryTxt += printf("\n[bold|Automated fits will be output as [i| inputFile_(fit attempt number).cnx] next to their source files.\n" +
                        "Any existing files will be overwritten.] ");
                break;
            case STAR:
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5StarDescTxt2$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5StarDescTxt$, isPlural), nbProfiledCompounds));
                }
                break;
            case CONC_LOCKS:
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5ConcLockDescTxt2$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5ConcLockDescTxt$, isPlural), nbProfiledCompounds));
                }

                break;
            case PIN:
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5PinDescTxt2$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5PinDescTxt$, isPlural), nbProfiledCompounds));
                }
                break;
            case COLOR:
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5ColorDescTxt2$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5ColorDescTxt$, isPlural), nbProfiledCompounds));
                }
                break;
            case SCALE_CONC:
                // The factor goes through the shared decimal format. The count argument is a
                // string: either the all-compounds message or the number, so 3 compounds gives
                // "3".
                String scaleFactor = scaleFormat.format(model.getScaleFactor());
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$,
                        printf(pluralize(Messages.batchEditWiz5ScaleDescTxt$, isPlural), scaleFactor,
                                allCompounds
                                        ? Messages.batchEditWiz5AllTxt$
                                        : "" + nbProfiledCompounds));
                break;
            case CLEAR:
                // Labels are built before the full-set check so that the list is ready for the
                // typical path below.
                List<String> optionLabels = clearOptionLabels(model.getClearOptions());

                EnumSet<BatchEditModel.ClearOption> clearOptions = model.getClearOptions();
                // When every ClearOption is chosen the options are not listed; the text only says
                // that the profiled compounds are cleared, and the break leaves the switch here.
                if (EnumSet.allOf(BatchEditModel.ClearOption.class).equals(clearOptions))
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$,
                            allCompounds
                                    ? "clear all the profiled compounds in each file"
                                    : printf(pluralize("clear one profiled compound in each file<->>clear %d profiled compounds in each file", isPlural), nbProfiledCompounds));
                    break;
                }

                // Typical case, list clear options
                String lastOption = null;
                // Joins the labels as prose. With three labels a, b and c, c is removed and "a, b"
                // is joined; then ", " is added, followed by the and-word and c. With two labels
                // the result is a, a space, the and-word and b. A single label is used alone, and
                // no labels give an empty list.
                if (optionLabels.size() > 1)
                {
                    lastOption = optionLabels.remove(optionLabels.size() - 1);
                }
                String descriptionList = Joiner.on(", ").join(optionLabels);

                if (lastOption != null)
                {
                    // This size check runs after the removal, so it counts only the labels that
                    // come before the last one.
                    descriptionList += optionLabels.size() > 1 ? ", " : " ";
                    descriptionList += Messages.batchEditWiz5ClearAndTxt$ + " " + lastOption;
                }
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$,
                        printf(pluralize(Messages.batchEditWiz5ClearDescTxt$, isPlural), descriptionList,
                                allCompounds
                                        ? Messages.batchEditWiz5AllTxt$
                                        : "" + nbProfiledCompounds));
                break;
            case IMPORT_PROFILE:
                // The profile's toString text fills the template slot after the compound count.
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$,
                        printf(pluralize(Messages.batchEditWiz5ProfileDesc$, isPlural),
                                nbProfiledCompounds,
                                model.getProfile().toString()));

                // Show overwrite warnings
                if (model.isOverwriteExisting())
                {
                    // Warnings are added one per line, and only for the options switched on in the
                    // model.
                    summaryTxt = summaryTxt + "\n" + Messages.batchImportProfileWarn1$;
                }

                // Show lock warnings
                if (model.isOverrideLocks())
                {

                    // Overriding locks also adds the backup warning.
                    summaryTxt = summaryTxt + "\n" + Messages.batchImportProfileWarn2$;
                    summaryTxt = summaryTxt + "\n" + Messages.batchEditBackupWarning$;
                }
                break;
            case UPDATE_CNX_TO_NEWLIB:
                // Described with literal text that lists the conditions the chosen compound packs
                // must meet; this type also skips the file lines appended after the switch.
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, "update the compounds in cnx profiles according to a new compound library");
                summaryTxt = summaryTxt + "\n" + "You must make sure that:";
                summaryTxt = summaryTxt + "\n" + " 1. The choosen compound pack contains all of the profiled compounds in  all of the chosen cnx files.";
                summaryTxt = summaryTxt + "\n" + " 2. For every compound in the source pack there is a corresponding compound in the target pack according to name of the compound.";
                summaryTxt = summaryTxt + "\n\n" + " Any compound that is not found in either the source or target compound pack will not be part of the produced profiles.";
                break;
            case LINEAR_FIT:
                // The first fit warning is added only when specific compounds are chosen; the
                // second fit warning and the backup warning are always added.
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchEditWiz5FitDescTxt2$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5FitDescTxt$, isPlural), nbProfiledCompounds)) + "\n" + Messages.batchEditFitWarning1$;
                }
                summaryTxt = summaryTxt + "\n" + Messages.batchEditFitWarning2$;
                summaryTxt = summaryTxt + "\n" + Messages.batchEditBackupWarning$;
                break;
            case SNAP_COMPOUNDS:
                // Same layout as the linear fit case: the first snap warning only for specific
                // compounds, then the second snap warning and the backup warning in every case.
                if (allCompounds)
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, Messages.batchSnapWiz5FitDescTxt$);
                }
                else
                {
                    summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchSnapWiz5FitDescTxt2$, isPlural), nbProfiledCompounds)) + "\n" + Messages.batchSnapFitWarning1$;
                }
                summaryTxt = summaryTxt + "\n" + Messages.batchSnapFitWarning2$;
                summaryTxt = summaryTxt + "\n" + Messages.batchEditBackupWarning$;
                break;
            case SNAP_SELECTED_COMPOUNDS:
                // Same wording as the counted SNAP_COMPOUNDS branch, with no all-compounds
                // alternative.
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchSnapWiz5FitDescTxt2$, isPlural), nbProfiledCompounds)) + "\n" + Messages.batchSnapFitWarning1$;
                summaryTxt = summaryTxt + "\n" + Messages.batchSnapFitWarning2$;
                summaryTxt = summaryTxt + "\n" + Messages.batchEditBackupWarning$;
                break;
            case SNAP_SELECTED_CLUSTERS:
                // Two templates are pluralized separately and joined with a space before printf:
                // the cluster part by cluster count, the compound part by isPlural. The cluster
                // count is passed first, so the cluster placeholder must come before the compound
                // one. For example, 1 cluster with 4 compounds gives singular cluster wording and
                // plural compound wording.
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchSnapWiz5SelClustersDescTxt1$, isPluralClusters) + " " + pluralize(Messages.batchSnapWiz5SelClustersDescTxt2$, isPlural), nbClusters, nbProfiledCompounds)) + "\n" + Messages.batchSnapFitWarning1$;
                summaryTxt = summaryTxt + "\n" + Messages.batchSnapFitWarning2$;
                summaryTxt = summaryTxt + "\n" + Messages.batchEditBackupWarning$;
                break;
            case UNLOCK_SELECTED_CLUSTERS:
                // Cluster lock and unlock wording is pluralized on the cluster count only.
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5TransfUnLockDescTxt$, isPluralClusters), nbClusters));
                break;
            case LOCK_SELECTED_CLUSTERS:
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5TransfLockDescTxt$, isPluralClusters), nbClusters));
                break;
            case LOCK_SELECTED_COMPOUNDS:
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5ConcLockDescTxt$, isPlural), nbProfiledCompounds));
                break;
            case UNLOCK_SELECTED_COMPOUNDS:
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, printf(pluralize(Messages.batchEditWiz5ConcUnLockDescTxt$, isPlural), nbProfiledCompounds));
                break;
            case CSILW_FROM_CLUSTER:
                // The cluster-based actions use literal descriptions. CSI fitting and alignment
                // add the backup warning; the correction-factor action does not.
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, "fit the CSI from the selected cluster") + "\n" +
                        Messages.batchEditBackupWarning$;
                break;
            case ERETIC_CORRECTION_FACTOR:
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, "get the Eretic concentration correction factor from the selected cluster");
                break;
            case ALIGN_SPECTRA:
                summaryTxt = printf(Messages.batchEditWiz5ActionDescTxt$, "align spectra using the selected cluster") + "\n" +
                        Messages.batchEditBackupWarning$;
                break;
        }
        // Every type except the correction factor and the compound library update gets a file
        // count line and the finish instruction. The file line is plural when more than one file
        // is chosen, so 1 file gives singular and 2 give plural.
        if (type != BatchEditModel.ActionType.ERETIC_CORRECTION_FACTOR && type != BatchEditModel.ActionType.UPDATE_CNX_TO_NEWLIB)
        {
            int nbFiles = model.getFiles().size();
            summaryTxt += "\n" + printf(pluralize(Messages.batchEditWiz5FilesDescTxt$, nbFiles > 1), nbFiles)
                    + "\n" + Messages.batchEditWiz5FinishDescTxt$;
        }
        // setAll replaces the previous summary nodes, so repeated refreshes do not pile up text.
        summaryFlow.getChildren().setAll(Markup.parse(summaryTxt));
    }
}
