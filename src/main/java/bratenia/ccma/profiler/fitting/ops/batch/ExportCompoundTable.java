/*
 * Exports the compound table as text. configure picks the target file unless one was given. run
 * copies the visible leaf columns' headers and every row's cell values on the FX thread, then
 * writes them through UserIo.writeTable after that block returns. The file's extension decides
 * between CSV and TSV.
 */
package bratenia.ccma.profiler.fitting.ops.batch;

import bratenia.ccma.common.workbench.ops.ConfigurableOperation;
import bratenia.ccma.profiler.actions.ProfilerHost;
import bratenia.ccma.profiler.fitting.ops.UserIo;
import bratenia.ccma.profiler.table.CompoundTable;
import bratenia.utils.threads.FxUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.control.TableColumn;

/**
 * Writes the compound table's visible columns and rows to a CSV or TSV file (chosen unless given).
 */
public final class ExportCompoundTable extends ConfigurableOperation
{
	private final ProfilerHost host;
	private Path target;

	public ExportCompoundTable(ProfilerHost host)
	{
		this(host, null);
	}

	public ExportCompoundTable(ProfilerHost host, Path target)
	{
		this.host = host;
		this.target = target;
	}

	@Override
	public boolean configure()
	{
		// A target passed to the constructor skips the chooser, and a chosen target is kept, so
		// configuring again reuses it.
		if (target == null)
		{
			target = UserIo.chooseOne(host, "Export Compound Table", true, UserIo.TABLES);
		}

		// False means the chooser was cancelled, and ConfiguredOperation then marks its task
		// cancelled.
		return target != null;
	}

	@Override
	public void run()
	{
		super.run();
		List<List<String>> rows = new ArrayList<>();

		FxUtils.runAndWait(() ->
		{
			CompoundTable table = host.getCompoundTable();
			List<TableColumn<CompoundTable.Row, ?>> columns = table.getVisibleLeafColumns();
			rows.add(columns.stream().map(TableColumn::getText).toList());
			// Null cell data becomes an empty string, so every row has one cell per header column.
			table.getItems().forEach(row -> rows.add(columns.stream().map(c -> Objects.toString(c.getCellData(row), "")).toList()));
		});

		UserIo.writeTable(target, rows);
	}
}
