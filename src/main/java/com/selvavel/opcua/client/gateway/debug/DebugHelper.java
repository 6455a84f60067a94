package com.selvavel.opcua.client.gateway.debug;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DebugHelper {
  private static final Logger log = LoggerFactory.getLogger(DebugHelper.class);

  @Value("${gateway.debug.crashHeapEnabled:false}")
  private boolean crashHeapEnabled;

  /**
   * For testing purposes to simulate out of memory aka crashing the heap, we use this option.
   * The simulation is done by adding data to a List, which can never be cleared, ensuring the garbage collector does not remove the objects from memory, filling up the heap.
   * After this, Out of Memory will be thrown which should be caught by the DefaultUncaughtExceptionHandler.
   */
  public void crashHeap() {
    // The property defaults to false, so the heap is filled only when configuration or
    // setCrashHeapEnabled turns it on.
    if(!crashHeapEnabled){
      log.error("Crashing Heap is disabled in the gateway configuration. ");
      return;
    }
    log.info("Filling heap with random data. Wait for the system to crash with out of memory...");
    // A separate thread lets the caller return at once; the OutOfMemoryError is never caught
    // inside run().
    final Thread thread = new Thread() {
      @Override
      public void run() {

        LinkedList<byte[]> heapFiller = new LinkedList<>();
        while (true) {
          // 1024 * 1024 * 1000 = 1,048,576,000 bytes per chunk, which fits in an int (max
          // 2,147,483,647).
          int chunkSize = 1024 * 1024 * 1000;
          log.info("Crashing heap, adding {} bytes", chunkSize);
          byte[] b = new byte[chunkSize];
          heapFiller.add(b);
        }
      }
    };
    thread.setName("Memory Crasher (Debug)");
    thread.start();
  }

  public void setCrashHeapEnabled(boolean crashHeapEnabled) {
    this.crashHeapEnabled = crashHeapEnabled;
  }
}
