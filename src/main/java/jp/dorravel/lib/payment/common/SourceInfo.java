/*
 * Records the class, method and line of a caller frame at construction by reading a fresh
 * Throwable's stack trace, and formats them as a log tag.
 */
package jp.dorravel.lib.payment.common;

/**
 * 呼び出し元のソース位置情報
 * depth はコンストラクタの呼び出し元から数えた上位フレーム数 (0 で呼び出し元自身)
 */
public class SourceInfo {

	private final String mClassName;
	private final String mMethodName;
	private final int mLineNumber;

	public SourceInfo(int depth) {
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// stack[0] はこのコンストラクタ, stack[1] はその呼び出し元
		int index = Math.max(0, Math.min(1 + depth, stack.length - 1));
		StackTraceElement element = stack.length > 0 ? stack[index] : null;
		mClassName = element != null ? element.getClassName() : "";
		mMethodName = element != null ? element.getMethodName() : "";
		// An empty stack gives empty names and line -1. A frame without line information can also
		// report a negative line.
		mLineNumber = element != null ? element.getLineNumber() : -1;
	}

	public String getClassName() {
		return mClassName;
	}

	public String getMethodName() {
		return mMethodName;
	}

	public int getLineNumber() {
		return mLineNumber;
	}

	/**
	 * AppLog のソースタグと同じ形式 " --- [Class.method:line]"
	 */
	public String getConsoleLogFormat() {
		// lastIndexOf returns -1 when there is no dot, so the whole name is kept; "a.b.Foo"
		// becomes "Foo", producing " --- [Foo.run:42]".
		String simpleName = mClassName.substring(mClassName.lastIndexOf('.') + 1);
		return " --- [" + simpleName + "." + mMethodName + ":" + mLineNumber + "]";
	}
}
