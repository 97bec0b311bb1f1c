/*
 * Names the suite's three programs, each with the label that label() returns.
 */
package bratenia.ccma.application;

/**
 * The programs of the suite.
 */
public enum Product
{
	PROFILER("Profiler"),
	PROCESSOR("Processor"),
	LIBMAN("Library Manager");

	private final String label;

	private Product(String label)
	{
		this.label = label;
	}

	public String label()
	{
		return label;
	}
}
