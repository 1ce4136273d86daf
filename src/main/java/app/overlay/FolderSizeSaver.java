/*
 * Computes a folder's size through the provider and pairs it with the current time. It serializes
 * that pair to JSON and stores it under FOLDER_SIZE in the private SMART_LOOK_SDK preferences.
 * Each run overwrites the previous entry.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import app.json.holder.JsonSerializerHolder;

public final class FolderSizeSaver implements Runnable {
  public final FileUtil.SdkFolderFile provider;

  public FolderSizeSaver(FileUtil.SdkFolderFile provider) {
    this.provider = provider;
  }

  @Override
  public final void run() {
    // The computed size is stamped with the current time.
    FileUtil.FolderSize folderSize = new FileUtil.FolderSize(this.provider.calculateAndCache(), System.currentTimeMillis());

    SharedPreferences sharedPreferences = ContextHolder.getAppContext()
      .getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPreferences.edit();
    String serialized = JsonSerializerHolder.getConfigReader().toJson(folderSize);
    // apply() commits in memory and writes to disk asynchronously, so run may return before the
    // value is persisted.
    editor.putString("FOLDER_SIZE", serialized).apply();
  }
}
