/*
 * Permission callback for the video-shapes card: once permissions are granted, it opens
 * SelectShapeActivity with video_creation true from the Launcher, and a failure to start it is
 * logged and swallowed.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Intent;

import permissions.PermissionHelper;

class PhotoVideoShapeListener implements PermissionHelper.PermissionCallback {
  final Launcher launcher;

  PhotoVideoShapeListener(Launcher launcher) {
    this.launcher = launcher;
  }

  @Override
  public void onGranted() {
    try {
      final Intent intent = new Intent(launcher.getApplicationContext(), SelectShapeActivity.class);
      intent.putExtra("video_creation", true);
      launcher.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
