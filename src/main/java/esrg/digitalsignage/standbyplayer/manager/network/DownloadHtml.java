/*
 * Declares an empty public class with no fields or methods.
 */
package esrg.digitalsignage.standbyplayer.manager.network;

public class DownloadHtml {
}
