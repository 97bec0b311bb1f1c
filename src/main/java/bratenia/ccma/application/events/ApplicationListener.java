/*
 * Receives notice when a program of the suite starts or stops.
 */
package bratenia.ccma.application.events;

import bratenia.ccma.application.Product;

public interface ApplicationListener
{
	void applicationStarted(Product product);

	void applicationStopped(Product product);
}
