/*
 * Runs book downloads one at a time from a shared task list, keeping each task's progress as a
 * numeric state code on the task itself. setTaskList must be called first, since cancelAll,
 * cancelTask, resumeTask and startNextTask walk the list without a null check. cancelTask,
 * resumeTask and onWorkerResult call startNextTask, which checks free storage and launches the
 * first waiting task. Each DownloadHandler reports back through onWorkerResult, which passes a
 * state to the listener.
 */
package unnamed;

import com.tencent.mqqreader.MQQReader;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class DownloadQueue
{
	private TaskQueue           taskList = null;
	private TaskListener        listener = null;
	/**
	 * Set by cancelAll and cleared only by resumeTask; while it is set, startNextTask launches
	 * nothing.
	 */
	private boolean             paused   = false;
	/**
	 * Maps each started task to its handler; an entry is added when startTask succeeds and removed
	 * on cancellation or on results 7, 9 and 10.
	 */
	private Hashtable           workers  = new Hashtable();
	
	public DownloadQueue(TaskListener listener) 
	{
		this.listener = listener;
	}
	
	/**
	 * Marks every waiting or running task 102 and pauses the queue; tasks in other states are left
	 * untouched.
	 */
	public final void cancelAll()
	{
		this.paused = true;
		for (int i = 0; i < this.taskList.size(); ++i)
		{
			BookDownloadInfo task = this.taskList.getItem(i);
			// 101 = waiting, 100 = downloading, 102 = cancelled
			if (task.state == 101 || task.state == 100)
			{
				task.state = 102;
				DownloadHandler worker = (DownloadHandler)this.workers.get(task);
				if (worker != null)
				{
					worker.cancel();
					this.workers.remove(task);
				}
			}
		}
	}
	
	public final void setTaskList(TaskQueue taskList) 
	{
		this.taskList = taskList;
	}

	
	/**
	 * Launches at most one task, the first with state 101 in list order, and only after a storage
	 * check.
	 */
	private void startNextTask()
    {
		Alert alert;
		FileConnection conn;
    	try
    	{	
    		String sPath = AppConfig.storePath + "QQReader/";
    		conn = (FileConnection)Connector.open( sPath,Connector.READ_WRITE);
    			
		    long left = conn.availableSize();

		    long used = conn.directorySize(true);
		    // Example: availableSize 4,000 refuses at once; availableSize 0 with total 1,000,000
		    // and used 960,000 falls back to 40,000 free, under the 51,200 limit, so it refuses
		    // too.
		    long total = conn.totalSize();
		    // refuse to start when the storage is nearly full
		    if((left >0 && left< 5 * 1024) 
		       ||( left<= 0 && used>0 && total>0 && 
		           (total - used) < 50 * 1024))
		    {
				alert = new Alert("错误", "磁盘大小不够，请删除一些文件重试" , null, AlertType.ERROR);
				alert.setTimeout(2000);
				MQQReader.display.setCurrent(alert);
				
		    	return;
		    }
    	
    	}
    	catch(Exception ex)
    	{
    		// Any failure while querying storage also leaves every task where it is.
    		return;
    	}
    	
        try
        {
        	DownloadHandler worker;
			if(this.paused)
				return;
			for (int i = 0; i < this.taskList.size(); ++i)
        	{
                BookDownloadInfo task = this.taskList.getItem(i);
                if (task.state == 101)
                {
                    try
                    {
                        task.state = 100;
                        worker = new DownloadHandler(this);
                        
                        worker.startTask(task);
                        // Stored only after startTask returns, so a handler whose start throws
                        // never enters the map.
                        this.workers.put(task, worker);
                        return;
                    }
                    catch (Exception ex)
                    {
                        // A task that fails to start gets state 104, and the loop moves on to the
                        // next waiting task.
                        task.state = 104;
                    }
                }
        	}
        }
        catch (SecurityException sec)
        {
        	MainCanvas.showNotice();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }
	
	
	public final void cancelTask(BookDownloadInfo task)
    {
		task.state = 102;
    	DownloadHandler worker = (DownloadHandler)this.workers.get(task);
    	if(worker != null)
    	{
    		worker.cancel();
    		this.workers.remove(task);
    	}
    	// A new task starts only when none is at state 100, which keeps downloads to one at a
    	// time.
    	for (int i = 0; i < this.taskList.size(); ++i)
    	{
            if (this.taskList.getItem(i).state == 100)
            {
                return;
            }
    	}
        startNextTask();
    }
    
	public final void resumeTask(BookDownloadInfo task)
    {
        this.paused = false;
        task.state = 101;
        // If another download is running, the resumed task just waits at 101 until a later
        // startNextTask picks it up.
        for (int i = 0; i < this.taskList.size(); ++i)
        {
            if (this.taskList.getItem(i).state == 100)
            {
                return;
            }
        }
        startNextTask();
    }
    
	public final void deleteTask(BookDownloadInfo task)
    {
    	// A running download is only marked 103; its file stays and no handler is cancelled here.
    	if(task.state == 100)
    	{
    		task.state = 103;
    		return;
    	}
        try
        {
            FileConnection conn;
            String path;
            // State 105 with zipped false deletes the file at getFilePath, and every other case
            // deletes the temp file; the cast requires a state-105 task to be a DownloadItem.
            if (task.state == 105 && !((DownloadItem) task).zipped)
            {
                path = task.getFilePath();
            }
            else
            {
                path = task.getTempFilePath();
            }
            if((conn = (FileConnection) Connector.open(path, Connector.READ_WRITE)) != null)
            {
	            if (conn.exists())
	            {
	            	conn.delete();
	            }
            }
            conn.close();
            // Set only after the delete succeeds; on any exception the state is left unchanged.
            task.state = 103;
        }
        catch (SecurityException sec)
        {
        	MainCanvas.showNotice();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
	   
	public final void onWorkerResult(DownloadHandler worker, int result)
    {	
	    // Results from a cancelled handler are dropped, so no state is reported and no new task
	    // starts.
	    if(worker.isCancelled()) return;  
	    switch (result)
        {
        	case 7:
        		this.workers.remove(worker.getTask());
        		listener.onStateChanged(worker.getTask(), 4);
        		startNextTask();
        		return;
        	// Unlike 7, 9 and 10, result 8 leaves the handler in the map.
        	case 8:
        		listener.onStateChanged(worker.getTask(), 1);
        		startNextTask();
        		return;
        	case 9:
        		this.workers.remove(worker.getTask());
        		listener.onStateChanged(worker.getTask(), 2);
        		startNextTask();
        		return;
        	case 10:
        		this.workers.remove(worker.getTask());
            // Gets the same state 104 as a task that fails to start.
            worker.getTask().state = 104;
            listener.onStateChanged(worker.getTask(), 3);
            startNextTask();
        		return;
			// Results 0 to 6 all report state 0 and start nothing; any other value is ignored.
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			   listener.onStateChanged(worker.getTask(),0);
        } 
    }
}
