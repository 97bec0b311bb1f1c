package bratenia.ccma;

import javafx.application.Application;

/**
 * Starts the program. It does not extend Application, so it runs from the plain class path.
 */
public final class Main
{
	private Main()
	{
	}

	public static void main(String[] args)
	{
		// launch returns only after the JavaFX application has exited.
		Application.launch(CcmaApp.class, args);
	}
}
