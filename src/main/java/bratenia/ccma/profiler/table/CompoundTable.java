package bratenia.ccma.profiler.table;

import bratenia.ccma.common.model.cluster.keys.CompoundKey;
import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.common.ui.table.ItemTable;
import bratenia.ccma.core.model.compound.ids.CompoundId;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.values.Concentration;
import bratenia.ccma.profiler.state.ProfilerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javafx.collections.ListChangeListener;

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
	private boolean updating = false;

	public CompoundTable(ProfilerState state)
	{
		this.state = state;
		addColumn("Compound", "name").setPrefWidth(160);
		addColumn("Conc. (mM)", "concentration").setPrefWidth(90);
		addColumn("Star", "star").setPrefWidth(40);
		addColumn("Pin", "pin").setPrefWidth(40);
		addColumn("Lock", "lock").setPrefWidth(40);
		getSelectedItems().addListener((ListChangeListener<Row>) c -> selectionChanged());
	}

	/**
	 * Shows the compounds of the state's profile. Call on the FX thread.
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
				Concentration conc = profile.getConcentration(id);
				String value = conc == null? "": String.format("%.4f", conc.getValue());
				boolean locked = conc != null && conc.isLocked();
				boolean starred = model != null && model.getState(key).isStarred();
				boolean pinned = model != null && model.getState(key).isPinned();
				rows.add(new Row(key, id.getName(), value, locked, starred, pinned));
			}
		}

		if (!rows.equals(getItems()))
		{
			// Keep the selected compounds selected.
			List<CompoundKey> selected = new ArrayList<>(state.getSelectedCompounds());
			updating = true;
			getItems().setAll(rows);

			for (Row row: rows)
			{
				if (selected.contains(row.getKey()))
				{
					getSelectionModel().select(row);
				}
			}

			updating = false;
			selectionChanged();
		}
	}

	private void selectionChanged()
	{
		List<CompoundKey> keys = new ArrayList<>();
		getSelectedItems().forEach(row -> keys.add(row.getKey()));

		if (!updating && !keys.equals(new ArrayList<>(state.getSelectedCompounds())))
		{
			state.setSelection(keys, Collections.emptySet());
		}
	}
}
