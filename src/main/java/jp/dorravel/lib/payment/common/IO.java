/*
 * Static helpers that write a whole string to a file and read a file back as a string, printing an
 * IOException rather than throwing it.
 */
package jp.dorravel.lib.payment.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class IO {

  /**
   * FileWriter opened without append replaces the existing contents, and the finally block closes
   * the writer even when the write fails.
   */
  public static void spit(File file, String datas) {
    FileWriter fw = null;
    try {
      fw = new FileWriter(file);
      fw.write(datas);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (IOException e) {
          e.printStackTrace();
        }        
      }
    }
  }

  /**
   * Returns null on any IOException, including a file that cannot be opened, so callers must check
   * for null.
   */
  public static String slurp(File file) {
    String datas = null;
    BufferedReader br = null;
    try {
      StringBuilder sb = new StringBuilder();
      br = new BufferedReader(new FileReader(file));
      String line;
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
      datas = sb.toString();
      br.close();
    } catch (IOException e) {
      if (br != null) {
        try {
          br.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
      e.printStackTrace();
    }
    return datas;
  }

}
