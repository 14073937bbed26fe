package jp.valrevio.workout;

/** 自動的に生成されるファイルです。このファイルの編集は行わないでください。 */
public final class BuildConfig {
  public final static boolean DEBUG = false;
}
