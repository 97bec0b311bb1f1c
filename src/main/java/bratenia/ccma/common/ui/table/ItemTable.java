package bratenia.ccma.common.ui.table;

import javafx.collections.ObservableList;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

/**
 * A table of items, one row each, with multiple selection.
 */
public class ItemTable<T> extends TableView<T>
{
	public ItemTable()
	{
		getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// The columns share the table's width, so there is no horizontal scroll bar.
		setColumnResizePolicy(CONSTRAINED_RESIZE_POLICY);
	}

	public ObservableList<T> getSelectedItems()
	{
		// A live list that changes with the selection; copy it before changing the selection while
		// iterating.
		return getSelectionModel().getSelectedItems();
	}

	/**
	 * Adds a column that shows the item's property of that name (a getter or a xxxProperty()).
	 */
	protected TableColumn<T, Object> addColumn(String title, String property)
	{
		TableColumn<T, Object> column = new TableColumn<>(title);
		// The factory tries xxxProperty() first, then the getter. An item with neither shows an
		// empty cell.
		column.setCellValueFactory(new PropertyValueFactory<>(property));
		getColumns().add(column);
		return column;
	}
}
