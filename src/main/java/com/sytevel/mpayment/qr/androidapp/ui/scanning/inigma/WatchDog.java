/*
 * One background thread per instance ticks every second and counts down while an observer is set;
 * Start arms it, and Stop only clears the observer.
 */
package com.sytevel.mpayment.qr.androidapp.ui.scanning.inigma;

class WatchDog  {

	interface Observer
	{
		void OnTimeout();
	}
	
	volatile Observer observer = null;
	volatile int count = 0;
	
	public WatchDog() 
	{

		(new Thread() {

			public void run() {
				
				while (true) {

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Observer current = observer;
					if (current != null) {

						// OnTimeout fires once when count reaches zero; count then stays zero.
						if (count > 0 && --count == 0) {
							current.OnTimeout();
						}
					}
				}
			}
		}).start();
		
	}	
	
	void Start(int count, Observer observer)
	{
		this.count = count;
		this.observer = observer;		
	}
	
	void Stop()
	{
		observer = null;
	}	
}
