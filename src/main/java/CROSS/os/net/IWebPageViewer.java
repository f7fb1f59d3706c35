/*
 * Declares one callback that receives a whole page as HTML text.
 */
package CROSS.os.net;

public interface IWebPageViewer {
	void setPage(String HTMLText);
}
