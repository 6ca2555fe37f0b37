/*
 * Supplies the conversation toast layout resource to the shared ConversationToastFactory, which
 * builds and shows the toast from it.
 */
package jp.dorravel.novel.jks.app.view;

import jp.dorravel.common.app.view.ConversationToastFactory;
import jp.dorravel.novel.jks.R;

/**
 * 会話状態表示を行うクラス（サブクラス）
 */
public class ConversationToastFactoryImpl extends ConversationToastFactory {

	@Override
    protected int getLayoutId() {
	    return R.layout.toast_conversation;
    }
}
