/*
 * Shows the compounds of the state's profile as rows and keeps the table's selection and the
 * ProfilerState's compound selection in step in both directions. refresh builds the rows from the
 * profile and model, drops those outside the ppm filter, formats concentrations in the chosen
 * unit, replaces the items only when they differ, and then selects the rows whose keys the state
 * holds. The updating flag keeps the selection listener from writing back to the state while
 * refresh changes the selection itself. One selectionChanged call at the end then pushes the shown
 * selection to the state. setUnit and setFilter only take effect at the next refresh.
 */
package bratenia.ccma.profiler.table;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.common.ui.table.ItemTable;
import bratenia.ccma.common.units.ConcentrationUnit;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.state.ProfilerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;

/**
 * The profiled compounds of the open spectrum: name, concentration and flags.
 */
public final class CompoundTable extends ItemTable<CompoundTable.Row>
{
	/**
	 * One profiled compound.
	 */
	public static final class Row
	{
		private final CompoundKey key;
		private final String name;
		private final String concentration;
		private final boolean locked;
		private final boolean starred;
		private final boolean pinned;

		public Row(CompoundKey key, String name, String concentration, boolean locked, boolean starred, boolean pinned)
		{
			this.key = key;
			this.name = name;
			this.concentration = concentration;
			this.locked = locked;
			this.starred = starred;
			this.pinned = pinned;
		}

		public CompoundKey getKey()
		{
			return key;
		}

		public String getName()
		{
			return name;
		}

		public String getConcentration()
		{
			return concentration;
		}

		public String getLock()
		{
			return locked? "\u2713": "";
		}

		public String getStar()
		{
			return starred? "\u2605": "";
		}

		public String getPin()
		{
			return pinned? "\u2713": "";
		}

		@Override
		public boolean equals(Object other)
		{
			// Rows are equal when their text form (name, concentration and the three flags) and
			// their key match, so refresh can tell that nothing shown has changed; hashCode uses
			// only the text form, which equal rows share.
			return other instanceof Row && toString().equals(other.toString()) && Objects.equals(key, ((Row) other).key);
		}

		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		@Override
		public String toString()
		{
			return name + "|" + concentration + "|" + locked + starred + pinned;
		}
	}

	private final ProfilerState state;
	private final TableColumn<Row, Object> concentrationColumn;
	/**
	 * True only inside refresh, so selection events caused by refresh are not sent back to the
	 * state as user choices.
	 */
	private boolean updating = false;
	/**
	 * Volatile so a setter on another thread is seen by the next refresh on the FX thread.
	 */
	private volatile ConcentrationUnit unit = ConcentrationUnit.MMOL_PER_LITRE;
	private volatile double filterPpm = Double.NaN;

	public CompoundTable(ProfilerState state)
	{
		this.state = state;
		addColumn("Compound", "name").setPrefWidth(160);
		concentrationColumn = addColumn("Conc. (mM)", "concentration");
		concentrationColumn.setPrefWidth(90);
		addColumn("Star", "star").setPrefWidth(40);
		addColumn("Pin", "pin").setPrefWidth(40);
		addColumn("Lock", "lock").setPrefWidth(40);
		getSelectedItems().addListener((ListChangeListener<Row>) c -> selectionChanged());
	}

	/** Shows the concentrations in this unit from the next refresh on. */
	public void setUnit(ConcentrationUnit newUnit)
	{
		unit = newUnit;
	}

	/** Shows only the compounds with a cluster at this ppm from the next refresh on; NaN shows all. */
	public void setFilter(double ppm)
	{
		filterPpm = ppm;
	}

	/**
	 * Shows the compounds of the state's profile and its selection. Call on the FX thread.
	 */
	public void refresh()
	{
		MetaProfile profile = state.getProfile();
		CompoundModel model = state.getModel();
		List<Row> rows = new ArrayList<>();

		if (profile != null)
		{
			for (CompoundId id: profile.getCompounds())
			{
				CompoundKey key = CompoundKey.of(id);
				CompoundParams params = model == null? null: model.getCompound(id);

				// With a filter set, a compound is kept only if it has parameters and at least one
				// cluster whose range (getRange with true) contains the ppm; with filter 3.03, a
				// compound whose clusters cover only 1.3 to 1.4 is skipped.
				if (!Double.isNaN(filterPpm) && (params == null || IntStream.range(0, params.getClusterCount()).noneMatch(c -> params.getRange(c, true).contains(filterPpm))))
				{
					continue;
				}

				Concentration conc = profile.getConcentration(id);
				// No concentration gives an empty cell; without parameters the molar mass passed
				// to the unit conversion is NaN. Values are shown with four decimals.
				String value = conc == null? "": String.format("%.4f", unit.fromMillimolar(conc.getValue(), params == null? Double.NaN: params.getMolarMass()));
				boolean locked = conc != null && conc.isLocked();
				boolean starred = model != null && model.getState(key).isStarred();
				boolean pinned = model != null && model.getState(key).isPinned();
				rows.add(new Row(key, id.getName(), value, locked, starred, pinned));
			}
		}

		// The header is relabelled on every refresh so it always names the unit the cells were
		// formatted in.
		concentrationColumn.setText("Conc. (" + unit.label() + ")");
		updating = true;

		// Replacing the items only when the rows differ avoids resetting the list, and with it the
		// selection, on every state change.
		if (!rows.equals(getItems()))
		{
			getItems().setAll(rows);
		}

		// Show the state's selection; the shown rows then give the selection.
		Set<CompoundKey> selected = state.getSelectedCompounds();

		// Reselects only when the state's keys differ from the keys of the selected rows; a key
		// whose row is filtered out cannot be selected, so it drops out here.
		if (!selected.equals(selectedKeys()))
		{
			getSelectionModel().clearSelection();
			rows.stream().filter(row -> selected.contains(row.getKey())).forEach(getSelectionModel()::select);
		}

		updating = false;
		// Runs with updating cleared so that, if some state keys had no shown row, the state's
		// selection shrinks to the keys actually selected in the table.
		selectionChanged();
	}

	private Set<CompoundKey> selectedKeys()
	{
		Set<CompoundKey> keys = new LinkedHashSet<>();
		getSelectedItems().forEach(row -> keys.add(row.getKey()));

		return keys;
	}

	private void selectionChanged()
	{
		// Writes only when the keys differ, because setSelection fires a change whose listeners
		// may call refresh again; equal sets end that round trip.
		if (!updating && !selectedKeys().equals(state.getSelectedCompounds()))
		{
			// A selection made in this table replaces the compound selection and clears the
			// cluster selection.
			state.setSelection(selectedKeys(), Collections.emptySet());
		}
	}
}
