/*
 * Deletes leftover temporary word files from the app's files folder, matching them by name prefix
 * and suffix.
 */
package fou.by.com.taboom;

import java.io.File;

public class AppData {
    /**
     * Deletes the temporary word files left in the files folder. They are matched by the prefix
     * and suffix WebApi.createWordsTempFile gives them, e.g. words.json4835672.6.
     */
    public static void clearAppData() {
        File[] files = AppController.getInstance().getFilesDir().listFiles();
        // listFiles gives null when the folder cannot be listed; then nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.getName().startsWith("words.json") && file.getName().endsWith("2.6")) {
                // The result of delete() is ignored, so a file that cannot be deleted stays
                // without notice.
                file.delete();
            }
        }
    }
}
