/*
 * Polls a module on a background thread every five milliseconds, running its work whenever it has
 * some, until the application reports ready.
 */
package app.linkage;

class PollingThread2 extends Thread
{
   final ModuleType worker;

   PollingThread2(ModuleType moduleType)
   {
      super();
      worker = moduleType;
   }

   @Override
   public void run()
   {
      while (!App.instance.isReady())
      {
         try
         {
            sleep(5);
            if (worker.hasWork())
            {
               worker.doWork();
            }
         } catch (Exception e)
         {
         }
      }
   }
}
