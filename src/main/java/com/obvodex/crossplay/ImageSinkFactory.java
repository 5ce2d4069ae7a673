/*
 * Opens cache files for selected archive entries. openStream finds the slot whose ids entry equals
 * the id, names its file image-<slot><name> under dir, stores it in files, and wraps it in a
 * CacheWriteStream that inspects the header. The arrays files, serial and rejected are shared with
 * those streams, which record the disc serial and refusals and clear a refused slot's file.
 */
package com.obvodex.crossplay;

public final class ImageSinkFactory implements StreamOpener {
      public final int count;
      public final int[] ids;
      public final java.io.File[] files;
      public final java.io.File dir;
      public final String[] names;
      public final int bufferSize;
  public final int source;
  public final String[] serial;
  public final boolean[] rejected;
  /**
   * Compared with each stream's entry id, not its slot index; a refused header on this entry makes
   * the stream throw StopException.
   */
  public final int target;

 public ImageSinkFactory(int count, int[] ids, java.io.File[] files, java.io.File dir,
             String[] names, int bufferSize, int source, String[] serial,
              boolean[] rejected, int target) {
             this.count = count;
             this.ids = ids;
             this.files = files;
              this.dir = dir;
              this.names = names;
            this.bufferSize = bufferSize;
            this.source = source;
              this.serial = serial;
             this.rejected = rejected;
              this.target = target;
        }

        @Override public java.io.OutputStream openStream(int id) throws java.io.FileNotFoundException {
              for (int i = 0; i < count; i++) {
                  if (ids[i] == id) {
                          files[i] = new java.io.File(dir,
                                  "image-" + i + names[i]);
                           return new CacheWriteStream(this, i,
                                  new java.io.BufferedOutputStream(
                                          new java.io.FileOutputStream(files[i]),
                                          1 << 20), id);
                     }
                  }
              // Ids not among the first count entries of ids get null, so no stream is opened for
              // them.
              return null;
          }
}
