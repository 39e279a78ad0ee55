package ui.ExpandTabView;

/**
 * ExpandTabView中每个下拉选项视图的显示、隐藏回调
 */
public interface ViewBaseAction {

	/** 选项视图收起时调用 */
	public void hide();

	/** 选项视图展开时调用 */
	public void show();
}
