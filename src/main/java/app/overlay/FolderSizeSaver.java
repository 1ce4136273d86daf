package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import app.serialization.JsonSerializerHolder;

public final class FolderSizeSaver implements Runnable {
  public final FileUtil.SdkFolderFile provider;

  public FolderSizeSaver(FileUtil.SdkFolderFile provider) {
    this.provider = provider;
  }

  @Override
  public final void run() {
    // The computed size is wrapped with 0 and 2 as the remaining constructor arguments.
    FileUtil.FolderSize folderSize = new FileUtil.FolderSize(this.provider.calculateAndCache(this.provider), 0L, 2);

    SharedPreferences sharedPreferences = ContextExtractor.appContext()
      .getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPreferences.edit();
    JsonSerializerHolder serializerHolder = JsonSerializerHolder.INSTANCE;

    String serialized = JsonSerializerHolder.serializer().toJson(folderSize);
    // apply() writes asynchronously and overwrites any earlier FOLDER_SIZE entry under the same
    // preferences file.
    editor.putString("FOLDER_SIZE", serialized).apply();
  }
}
