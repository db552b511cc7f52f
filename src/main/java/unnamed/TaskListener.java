package unnamed;

public interface TaskListener {
	void onStateChanged(BookDownloadInfo slice,int TaskState);
}
