package cn.teldebex.xiaoxin.view;

/**
 * The class or course chooser that notices and homework open, under the name their callers use.
 * It is the same screen as ClassCourseChooseView: "key_view_type" picks TWEET_NOTIFIFATION or
 * TWEET_HOMEWORK, and result code 3 carries "key_flush_boolean".
 */
public class ClassCourseChooseActivity extends ClassCourseChooseView {

	/**
	 * The injected fields are declared by ClassCourseChooseView.
	 */
	@Override
	public Class<?> getViewClass() {
		return ClassCourseChooseView.class;
	}
}
