package unnamed;

public interface ResultListener {
	public void onResult(FileCopyTask sourceTask, int result, String contentInfo);
}
