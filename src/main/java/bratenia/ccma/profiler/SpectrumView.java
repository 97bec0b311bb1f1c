/*
 * Renders a spectrum on a canvas that fills the pane, with each profiled compound's simulated line
 * and their sum drawn over it, all scaled to the measured data's range. refresh reads the spectrum
 * and model from the shared ProfilerState, simulates every compound through SpectrumSimulator,
 * adds the lines into the sum and then draws. Resizes and clicks only redraw from the cached
 * arrays, without simulating again. Point index 0 is drawn at the right edge, so x and index map
 * through 1 - x / width. The cursor index lives in the state, so a click changes what any other
 * reader of that state sees.
 */
package bratenia.ccma.profiler;

import bratenia.ccma.common.model.compound.CompoundModel;
import bratenia.ccma.core.calc.model.simulation.SpectrumSimulator;
import bratenia.ccma.core.model.compound.CompoundParams;
import bratenia.ccma.core.model.spectrum.Spectrum;
import bratenia.ccma.profiler.state.ProfilerState;
import bratenia.utils.log.AppLog;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * Draws the spectrum (high ppm on the left), each profiled compound's simulated line and their
 * sum. A click moves the cursor.
 */
public final class SpectrumView extends Pane
{
	/**
	 * Fallback palette, taken by line index modulo its length when a compound's fit has no colour
	 * of its own.
	 */
	private static final Color[] COLORS = { Color.STEELBLUE, Color.DARKORANGE, Color.SEAGREEN, Color.MEDIUMPURPLE, Color.BROWN, Color.TEAL };

	private final ProfilerState state;
	private final Canvas canvas = new Canvas();
	private Spectrum spectrum = null;
	private double[] data = null;
	/**
	 * lines and lineColors are parallel lists: entry i of one belongs to entry i of the other.
	 */
	private List<double[]> lines = new ArrayList<>();
	private List<Color> lineColors = new ArrayList<>();
	private double[] sum = null;

	public SpectrumView(ProfilerState state)
	{
		this.state = state;
		getChildren().add(canvas);
		setMinSize(200, 150);
		widthProperty().addListener(o -> draw());
		heightProperty().addListener(o -> draw());
		canvas.setOnMouseClicked(e ->
		{
			if (data != null)
			{
				// Example: width 400, a click at x = 100 and 1001 points give (1 - 0.25) * 1000 =
				// 750, so the left edge is the last index.
				state.getCursor().setIndex((int) Math.round((1 - e.getX() / canvas.getWidth()) * (data.length - 1)));
				draw();
			}
		});
	}

	/**
	 * Takes the state's spectrum and profile and simulates each compound again. FX thread.
	 */
	public void refresh()
	{
		spectrum = state.getSpectrum();
		CompoundModel model = state.getModel();
		data = spectrum == null? null: spectrum.getData();
		lines = new ArrayList<>();
		lineColors = new ArrayList<>();
		sum = null;

		if (data != null && model != null)
		{
			// The sum is as long as the data, and the loop below reads that many entries of each
			// simulated line.
			sum = new double[data.length];
			// Brings the model up to date before its compounds and profile are read.
			model.refresh();

			for (CompoundParams compound: model.getCompounds())
			{
				double[] line = simulate(compound);

				// A compound whose simulation threw is left out of both lists and the sum, which
				// keeps the two lists aligned.
				if (line != null)
				{
					lines.add(line);
					lineColors.add(model.getProfile().getFit(compound.getCompoundId()).getColor());

					for (int i = 0; i < sum.length; i++)
					{
						sum[i] += line[i];
					}
				}
			}
		}

		draw();
	}

	private double[] simulate(CompoundParams params)
	{
		try
		{
			double[][] out = new double[1][spectrum.getPointCount()];
			new SpectrumSimulator(params, spectrum, null, true).render(false, out);
			return out[0];
		}
		catch (RuntimeException e)
		{
			AppLog.error("Cannot simulate " + params.getName(), e);
			return null;
		}
	}

	private void draw()
	{
		// A Canvas is not resizable, so every draw sets it to the pane's current size.
		canvas.setWidth(getWidth());
		canvas.setHeight(getHeight());
		GraphicsContext g = canvas.getGraphicsContext2D();
		g.setFill(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());

		// With fewer than two points there is no index range to spread across the width, since the
		// mappings divide by length - 1.
		if (data == null || data.length < 2)
		{
			g.setFill(Color.GRAY);
			g.fillText("No spectrum open", 10, 20);
			return;
		}

		// Starting at 0 keeps the zero baseline inside the range: data from 5 to 20 scales over 0
		// to 20.
		double min = 0;
		double max = 0;

		for (double value: data)
		{
			min = Math.min(min, value);
			max = Math.max(max, value);
		}

		// All-zero data would give a range of 0, so 1 is used to avoid dividing by zero.
		double range = max > min? max - min: 1;

		for (int i = 0; i < lines.size(); i++)
		{
			// A compound's own colour, else one of the defaults
			plot(g, lines.get(i), lineColors.get(i) != null? lineColors.get(i): COLORS[i % COLORS.length], min, range);
		}

		// The measured data is stroked after the compound lines, and the sum after it, so later
		// plots lie on top.
		plot(g, data, Color.BLACK, min, range);

		if (sum != null && !lines.isEmpty())
		{
			plot(g, sum, Color.rgb(220, 0, 0, 0.6), min, range);
		}

		// The inverse of the click mapping: index 750 of 1001 points in a 400-pixel pane lands at
		// x = 100.
		double x = (1 - state.getCursor().getIndex() / (double) (data.length - 1)) * getWidth();
		g.setStroke(Color.LIGHTGRAY);
		g.strokeLine(x, 0, x, getHeight());
		g.setFill(Color.DIMGRAY);
		g.fillText(String.format("%.3f ppm", spectrum.pointToPpm(state.getCursor().getIndex())), Math.min(x + 4, getWidth() - 80), 14);
		g.fillText(String.format("%.2f", spectrum.pointToPpm(data.length - 1)), 4, getHeight() - 4);
		g.fillText(String.format("%.2f ppm", spectrum.pointToPpm(0)), getWidth() - 70, getHeight() - 4);
	}

	private void plot(GraphicsContext g, double[] values, Color color, double min, double range)
	{
		double width = getWidth();
		// The bottom 20 pixels stay free for the ppm labels. The value min maps to y = height and
		// min + range maps to y = 10.
		double height = getHeight() - 20;
		int n = values.length;
		g.setStroke(color);
		g.setLineWidth(1);
		g.beginPath();

		// One vertex per pixel column is enough: take the column's extremes.
		int columns = (int) Math.max(1, width);

		for (int col = 0; col < columns; col++)
		{
			// Example: 400 columns and 1001 points give column 0 the indices 997 to 1000, so the
			// highest indices are drawn at the left.
			int from = (int) ((1 - (col + 1.0) / columns) * (n - 1));
			int to = (int) ((1 - col / (double) columns) * (n - 1));
			double low = Double.MAX_VALUE;
			double high = -Double.MAX_VALUE;

			// Clamped so that rounding at either end never reads outside the array.
			for (int i = Math.max(0, from); i <= Math.min(n - 1, to); i++)
			{
				low = Math.min(low, values[i]);
				high = Math.max(high, values[i]);
			}

			double y1 = height - (low - min) / range * (height - 10);
			double y2 = height - (high - min) / range * (height - 10);

			if (col == 0)
			{
				g.moveTo(col, y1);
			}

			// A vertical stroke from the column's lowest to its highest value keeps narrow peaks
			// visible when many points share one pixel.
			g.lineTo(col, y1);
			g.lineTo(col, y2);
		}

		g.stroke();
	}
}
