/*
 * Permission callback for the photo-shapes card: once permissions are granted, it opens
 * SelectShapeActivity with video_creation false from the Launcher, and a failed start is only
 * logged.
 */
package quanero.apps.weddingcardmaker.activities;

import android.content.Intent;

import permissions.PermissionHelper;

class PhotoShapeListener implements PermissionHelper.PermissionCallback {
  final Launcher launcher;

  PhotoShapeListener(Launcher launcher) {
    this.launcher = launcher;
  }

  @Override
  public void onGranted() {
    try {
      final Intent intent = new Intent(launcher.getApplicationContext(), SelectShapeActivity.class);
      intent.putExtra("video_creation", false);
      launcher.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
