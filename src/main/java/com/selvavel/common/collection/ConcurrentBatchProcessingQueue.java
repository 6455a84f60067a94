/*
 * Groups elements into per-key subqueues and hands them to worker threads as batch tasks.
 * Producers add or push under a key. The key's subqueue is created on first use, may block or drop
 * elements against limits from the limit supplier, and then the shared Guava monitor is signalled.
 * Consumers poll or take under that monitor, which waits until some subqueue is ready, picks
 * subqueues round-robin through a cycling iterator, pops a bulk and wraps it with the processing
 * factory into a pending task. Unless concurrent processing is allowed, a subqueue stays busy
 * until its task runs and reports back through finish.
 */
package com.selvavel.common.collection;

import com.selvavel.common.collection.callback.QueueRejectionCallback;
import com.selvavel.exception.SelvavelException;
import com.google.common.collect.Iterators;
import com.google.common.util.concurrent.Monitor;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.iterators.ReverseListIterator;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcurrentBatchProcessingQueue<T> implements BatchProcessingQueue<T> {

    private static final Logger log = LoggerFactory.getLogger(ConcurrentBatchProcessingQueue.class);

    private final Monitor monitor = new Monitor();
    /**
     * Subqueues by key. ConcurrentHashMap lets producers look up without the monitor, while
     * creation is serialized in queueFor.
     */
    private final Map<String, BatchQueue<T>> queues = new ConcurrentHashMap<>();
    /**
     * Element count across all subqueues, kept in step by each subqueue's add, push, take, purge
     * and rejection paths; size() reads it without locking.
     */
    private final AtomicLong size = new AtomicLong(0);
    /**
     * Endless iterator over the live map values. It keeps its position between calls, so each
     * takeNext resumes after the subqueue served last.
     */
    private final Iterator<BatchQueue<T>> toTake = Iterators.cycle(queues.values());
    private final QueueLimitSupplier limitSupplier;
    private final String name;
    private final ScheduledExecutorService scheduler;
    /**
     * Cap on batch length once a second element is considered; the first element of a batch is
     * taken regardless.
     */
    private final int maxBulkSize;

    private final QueueRejectionCallback rejectionCallback;
    private final ProcessingQueueListener queueListener;
    private BatchProcessingFactory<T> processingFactory;
    private BatchConditionSupplier<T> conditionSupplier;
    /**
     * When true, a subqueue may hand out a new batch while an earlier batch for the same key is
     * still running.
     */
    private boolean allowConcurrent = false;

    /**
     * Guard evaluated by the monitor: takers wait until at least one subqueue is not held, not
     * empty and, unless concurrency is allowed, not busy.
     */
    private final Monitor.Guard canTake = new Monitor.Guard(monitor) {
        @Override
        public boolean isSatisfied() {
            return hasElementsToTake();
        }
    };

    public ConcurrentBatchProcessingQueue(String name, QueueLimitSupplier limitSupplier, int maxBulkSize, ProcessingQueueListener queueListener, QueueRejectionCallback rejectionCallback) {
        this.limitSupplier = limitSupplier;
        this.name = name;
        // Single daemon thread used only to re-signal takers when a hold from holdFor expires.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat(name + "-batch-queue-scheduler-%d").setDaemon(true).build());
        this.maxBulkSize = maxBulkSize;
        this.rejectionCallback = rejectionCallback;
        this.queueListener = queueListener;
    }

    @Override
    public boolean isBlocking() {
        return limitSupplier.blockOnLimit();
    }

    @Override
    public void setBatchProcessingFactory(BatchProcessingFactory<T> factory) {
        // Later calls are ignored with a warning, so the first factory stays for the queue's life.
        if (processingFactory != null) {
            log.warn("Processing factory can be set only once for queue. Skipping overwrite try for {}", this.name);
        } else {
            processingFactory = factory;
        }
    }

    @Override
    public void setBatchConditionSupplier(BatchConditionSupplier<T> conditionSuplier) {
        // Subqueues capture the supplier when they are created, so subqueues made before this call
        // keep a null supplier and batch by size alone.
        if (conditionSupplier != null) {
            log.warn("Condition Supplier can be set only once for queue. Skipping overwrite try for {}", this.name);
        } else {
            this.conditionSupplier = conditionSuplier;
        }
    }

    @Override
    public int concurrencyLevel() {
        int numberOfNonEmptyQueues = 0;
        // Counts non-empty subqueues, held or busy ones included.
        for (PerKeyQueue queue : queues()) {
            if (!queue.isEmpty()) {
                ++numberOfNonEmptyQueues;
            }
        }
        return numberOfNonEmptyQueues;
    }

    public void setAllowConcurrent(boolean allowConcurrent) {
        this.allowConcurrent = allowConcurrent;
    }

    @Override
    public Collection<? extends PerKeyQueue> queues() {
        return queues.values();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void add(String key, T elem) {
        try {
            BatchQueue<T> queue = queueFor(key);
            queue.add(elem);
            queueListener.addedElementsTo(queue, 1);
        } finally {
            // Signalling in finally makes takers re-check even when the add throws, for example
            // after the blocking wait times out.
            signalWorker();
        }
    }

    @Override
    public void add(String key, Collection<T> elements) {
        try {
            BatchQueue<T> queue = queueFor(key);
            queue.add(elements);
            queueListener.addedElementsTo(queue, elements.size());
        } finally {
            signalWorker();
        }
    }

    @Override
    public void push(String key, T elem) {
        try {
            BatchQueue<T> queue = queueFor(key);
            // Puts the element at the head of the key's subqueue, so it is taken before elements
            // already queued.
            queue.push(elem);
            queueListener.addedElementsTo(queue, 1);
        } finally {
            signalWorker();
        }
    }

    @Override
    public void push(String key, Collection<T> elems) {
        try {
            BatchQueue<T> queue = queueFor(key);
            queue.push(elems);
            queueListener.addedElementsTo(queue, elems.size());
        } finally {
            signalWorker();
        }
    }

    @Override
    public long size() {
        return size.get();
    }

    @Override
    public long totalLimit() {
        return limitSupplier.totalLimit();
    }

    @Override
    public int sizeFor(String key) {
        // An unknown key gives -1 instead of creating a subqueue.
        if (queues.containsKey(key)) {
            return queueFor(key).size();
        }
        return -1;
    }

    @Override
    public boolean exist(String key) {
        return queues.containsKey(key);
    }

    @Override
    public void holdFor(String key, long time, TimeUnit unit) {
        // Holding an unknown key does nothing and creates no subqueue.
        if (!queues.containsKey(key)) {
            return;
        }
        log.debug("{} hold for tenant {} for {} ms", name, key, unit.toMillis(time));
        queueFor(key).lockFor(time, unit);
        // The hold makes the subqueue not ready, and nothing else wakes a blocked taker when it
        // expires, so a signal is scheduled for that moment.
        scheduler.schedule(new Runnable() {

            @Override
            public void run() {
                signalWorker();
            }
        }, time, unit);

    }

    @Override
    public boolean isLocked(String key) {
        if (!queues.containsKey(key)) {
            return false;
        }
        return queueFor(key).isLocked();
    }

    @Override
    public PendingTask poll() {
        // enterIf does not wait: it gives false at once if the monitor is busy or no subqueue is
        // ready, and poll then returns null.
        if (monitor.enterIf(canTake)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }

    @Override
    public PendingTask take(long timeout, TimeUnit unit) throws InterruptedException {
        // Waits up to the timeout for a ready subqueue; null on timeout.
        if (monitor.enterWhen(canTake, timeout, unit)) {
            try {
                return takeNext();
            } finally {
                monitor.leave();
            }
        }
        return null;
    }
    @Override
    public Set<String> keys() {
        return queues.keySet();
    }

    @Override
    public void purge(String key) {
        // Removing from the map first means later adds for the key build a fresh subqueue. The old
        // one is marked purged, so producers still blocked on it drop their elements.
        BatchQueue<T> queue = queues.remove(key);
        if (queue != null) {
            queue.purge();
            queueListener.removedSubqueue(queue);
            log.info("Delete subqueue for queue:{} key:{}", getName(), key);
        }
    }

    //called under lock.
    private boolean hasElementsToTake() {
        for (BatchQueue<T> queue : queues.values()) {
            if (queue.isReady()) {
                return true;
            }
        }
        return false;
    }

    //called under lock.
    private PendingTask takeNext() {
        checkFactoryExists();
        // Makes at most one pass over all subqueues; the first that yields elements wins and is
        // marked busy until its task finishes. With subqueues A, B and C, and A served last, the
        // next call checks B, then C, then A.
        Iterator<BatchQueue<T>> it = queuesIterator();
        while (it.hasNext()) {
            BatchQueue<T> queue = it.next();
            List<T> elems = queue.take();
            if (!elems.isEmpty()) {
                PendingTask pendingTask = new BatchPendingTask(queue.getKey(), processingFactory.fromCollection(queue.getKey(), elems), elems.size());
                queue.processing = true;
                queueListener.processingStarted(queue, elems.size());
                return pendingTask;
            }
        }
        // Null when no subqueue yields elements during the pass.
        return null;
    }

    private void checkFactoryExists() {
        if (processingFactory == null) {
            log.warn("processing factory is not set for batch queue {}", name);
            throw new IllegalStateException("processing factory is not set for batch queue " + name);
        }
    }

    // iterates over n queues starting from position in a cycled iterator (n equal to number of queues).
    // This allows to start iterating from next iterator whenever this method is called, but will not iterate over
    // more than all elements in an iterator, even if changes are being introduced while using the iterator.
    // It's necessary to ensure fairness in takeNext (iff we allow for changes to the "toTake" instance)
    private Iterator<BatchQueue<T>> queuesIterator() {
        return Iterators.limit(toTake, queues.size());
    }

    private void signalWorker() {
        // tryEnter never blocks. Leaving the monitor makes Guava re-check guards and wake a
        // waiting taker; if another thread holds the monitor, its own leave does the same.
        if (monitor.tryEnter()) {
            monitor.leave();
        }
    }

    private BatchQueue<T> queueFor(String key) {
        BatchQueue<T> queue = queues.get(key);
        if (queue == null) {
            // The second get under the map lock keeps two producers from making two subqueues for
            // one key.
            synchronized (queues) {
                queue = queues.get(key);
                if (queue == null) {
                    // The subqueue copies the current condition supplier; if none is set yet it
                    // keeps null.
                    queue = new BatchQueue<>(name, key.intern(), limitSupplier, rejectionCallback, conditionSupplier, this);
                    queues.put(key.intern(), queue);
                    queueListener.createdSubqueue(queue);
                    log.info("Add subqueue for queue:{} key:{}", getName(), key);
                }
            }
        }

        return queue;
    }

    private void finish(BatchPendingTask task) {
        // The key may have been purged while the task ran; then there is nothing to mark idle.
        if (!queues.containsKey(task.getKey())) {
            return;
        }

        BatchQueue<T> batchQueue = queueFor(task.getKey());
        batchQueue.processing = false;
        queueListener.processingFinished(batchQueue, task.size);
    }

    private class BatchQueue<E> implements PerKeyQueue {
        /**
         * Total time a producer may wait for room: 180000 ms.
         */
        private final static long MAX_WAIT = 3 * 60 * 1000;
        private final String name;
        private final String key;
        private final QueueLimitSupplier limitSupplier;
        private final ConcurrentBatchProcessingQueue<E> processingQueue;
        private final QueueRejectionCallback rejectionCallback;
        private final BatchConditionSupplier<E> conditionSupplier;

        /**
         * Deque guarded by queueLock: add appends at the tail, while push and take work at the
         * head.
         */
        private final Deque<E> queue = new LinkedList<>();
        private final Object queueLock = new Object();

        /**
         * Set by takeNext and cleared by finish from different threads, hence volatile.
         */
        private volatile boolean processing = false;
        /**
         * Starts at construction time, so a new subqueue is not held.
         */
        private volatile DateTime lockedTill = new DateTime();
        //guarded by queueLock
        private boolean purged = false;

        public BatchQueue(String name, String key, QueueLimitSupplier limitSupplier, QueueRejectionCallback rejectionCallback, BatchConditionSupplier<E> conditionSupplier, ConcurrentBatchProcessingQueue<E> processingQueue) {
            this.name = name;
            this.key = key;
            this.limitSupplier = limitSupplier;
            this.rejectionCallback = rejectionCallback;
            this.conditionSupplier = conditionSupplier;
            this.processingQueue = processingQueue;
        }

        @Override
        public int size() {
            return queue.size();
        }

        //called under lock
        private boolean gateOnLimit(int n) {
            // The caller holds queueLock. Blocks until the batch fits under the blocking limit:
            // with limit 10, 8 queued and n = 5, 13 > 10, so it waits until take frees at least 3
            // slots. The loop re-checks after every wakeup, since wakeups can be spurious or freed
            // room can go to another producer.
            boolean blocking = limitSupplier.blockOnLimit(key);
            if (blocking) {
                long limit = limitSupplier.blockingLimitFor(processingQueue, key);
                long startTime = 0;
                long waitFor = MAX_WAIT;
                while (queue.size() + n > limit) {
                    try {
                        if (startTime == 0) {
                            startTime = System.currentTimeMillis();
                        }
                        // wait releases queueLock, so take and purge can run and notify.
                        queueLock.wait(waitFor);

                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag before converting to an unchecked exception.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(ie);
                    }
                    if (queue.size() + n > limit) {
                        long waited = System.currentTimeMillis() - startTime;
                        if (waited >= MAX_WAIT) {
                            throw new SelvavelException("Max batch queue wait exceeded");
                        }
                        // Waits only for the remaining time: after 50000 ms the next wait is
                        // 130000 ms. The floor of 1 avoids wait(0), which would wait with no
                        // limit.
                        waitFor = Math.max(1, MAX_WAIT - waited);
                    }
                }
            }
            // Returned so callers skip the overflow rejection when the blocking gate already
            // applied.
            return blocking;
        }

        public void add(E element) {
            synchronized (queueLock) {
                boolean blocking = gateOnLimit(1);
                // A purge during the wait drops the element instead of adding it to the cleared,
                // detached subqueue.
                if (purged) {
                    return;
                }
                queue.add(element);
                size.incrementAndGet();
                if (!blocking) {
                    rejectIfQueueSizeExceeded(1);
                }
            }
        }

        public void add(Collection<E> elements) {
            synchronized (queueLock) {
                boolean blocking = gateOnLimit(elements.size());
                if (purged) {
                    return;
                }
                queue.addAll(elements);
                size.addAndGet(elements.size());
                if (!blocking) {
                    rejectIfQueueSizeExceeded(elements.size());
                }
            }
        }

        public void push(E element) {
            synchronized (queueLock) {
                boolean blocking = gateOnLimit(1);
                if (purged) {
                    return;
                }
                queue.push(element);
                size.incrementAndGet();
                if (!blocking) {
                    rejectIfQueueSizeExceeded(1);
                }
            }
        }

        public void push(Collection<E> elements) {
            synchronized (queueLock) {
                boolean blocking = gateOnLimit(elements.size());
                if (purged) {
                    return;
                }
                // Pushing in reverse keeps the original order at the head: for [a, b, c] it pushes
                // c, b, then a, leaving a first.
                ReverseListIterator iterator = new ReverseListIterator(new ArrayList<>(elements));
                while (iterator.hasNext()) {
                    queue.push((E) iterator.next());
                }
                size.addAndGet(elements.size());
                if (!blocking) {
                    rejectIfQueueSizeExceeded(elements.size());
                }
            }
        }

        public List<E> take() {
            synchronized (queueLock) {
                // A held or busy subqueue gives an empty list, so takeNext moves on to the next
                // subqueue.
                if (!isReady()) {
                    return Collections.emptyList();
                }

                List<E> result = takeElems(maxBulkSize, conditionSupplier);
                size.addAndGet(-result.size());
                if (limitSupplier.blockOnLimit(key)) {
                    // notifyAll() wakes every blocked producer, as each may add a bulk of messages.
                    if (!result.isEmpty()) {
                        queueLock.notifyAll();
                    }
                }
                return result;
            }
        }

        public void purge() {
            synchronized (queueLock) {
                purged = true;
                // The global count drops by what is discarded, before the deque is cleared.
                size.addAndGet(-queue.size());
                queue.clear();

                if (limitSupplier.blockOnLimit(key)) {
                    //using notifyAll() rather than notify() as each thread may add bulk of messages.
                    queueLock.notifyAll();
                }
            }
        }

        private void rejectIfQueueSizeExceeded(int elementsAdded) {
            int queueSize = queue.size();
            //if it does not block on limit, check if queue size exceeded.
            long requiredSize = limitSupplier.limitFor(processingQueue, key);
            // Compares the size before this add with the limit. With limit 5, holding 5 and adding
            // 1 gives 6 - 1 >= 5, so 1 element is removed from the head and reported. Holding 4
            // and adding 3 gives 7 - 3 < 5, so all stay.
            if (queueSize - elementsAdded >= requiredSize) {
                // A null supplier makes this remove exactly elementsAdded elements without
                // consulting batch conditions.
                takeElems(elementsAdded, null);
                size.addAndGet(-elementsAdded);
                rejectionCallback.handle(this, elementsAdded);
                queueListener.processingRejected(this, elementsAdded);
            }
        }

        private List<E> takeElems(int maxCount, BatchConditionSupplier<E> conditionSupplier) {
            List<E> result = new ArrayList<>(maxCount);
            // Pops from the head until shouldTakeElement says stop.
            while (shouldTakeElement(result, maxCount, conditionSupplier)) {
                result.add(queue.pop());
            }
            return result;
        }

        private boolean shouldTakeElement(List<E> prevElems, int maxCount, BatchConditionSupplier<E> conditionSupplier) {
            if (queue.isEmpty()) {
                return false;
            }
            // The first element is always taken from a non-empty queue, even if maxCount is 0 or
            // the condition would refuse it.
            if (prevElems.isEmpty()) {
                return true;
            }
            // With maxCount 3 and no supplier, a queue of 5 gives 3 elements and keeps 2.
            return prevElems.size() < maxCount && canTakeNext(prevElems, conditionSupplier);
        }

        private boolean canTakeNext(List<E> prevElems, BatchConditionSupplier<E> conditionSupplier) {
            // The supplier sees the batch so far and the next head element, and decides whether
            // that element joins.
            return conditionSupplier == null || conditionSupplier.wantNext(key, prevElems, queue.peekFirst());
        }

        public void lockFor(long time, TimeUnit unit) {
            lockedTill = new DateTime().plusMillis((int) unit.toMillis(time));
        }

        public boolean isReady() {
            // Reads lockedTill and processing without queueLock; both are volatile.
            if (allowConcurrent) {
                return !isLocked() && !isEmpty();
            }
            return !isLocked() && !isProcessing() && !isEmpty();
        }

        private boolean isLocked() {
            return (lockedTill != null && lockedTill.isAfterNow());
        }

        private boolean isProcessing() {
            return processing;
        }

        @Override
        public boolean isEmpty() {
            return queue.isEmpty();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getKey() {
            return key;
        }
    }

    private class BatchPendingTask implements PendingTask {

        private boolean taken = false;

        private boolean done = false;

        private String key;

        private Runnable runnable;

        private int size;

        public BatchPendingTask(String key, Runnable runnable, int size) {
            this.runnable = runnable;
            this.key = key;
            this.size = size;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        @Override
        public void reject() {
        }

        @Override
        public PendingTask take() {
            taken = true;
            return this;
        }

        @Override
        public boolean isTaken() {
            return taken;
        }

        @Override
        public void run() {
            log.debug("Executing Batch Processing task for key {}", key);
            try {
                runnable.run();
            } finally {
                // This finally block runs even if the batch throws. The subqueue is marked idle if
                // it still exists, and a waiting taker is woken to fetch its next batch.
                done = true;
                ConcurrentBatchProcessingQueue.this.finish(this);
                ConcurrentBatchProcessingQueue.this.signalWorker();
            }
        }
    }
}
