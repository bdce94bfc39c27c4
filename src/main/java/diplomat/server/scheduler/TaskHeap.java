package diplomat.server.scheduler;

/**
 * Binary heap ordered by execution time, implementing the queue used to hold
 * scheduled tasks and the methods needed to move tasks toward and onto the
 * front of the queue for retrieval. Element [0] is unused.
 */
class TaskHeap {
    /**
     * Index 0 is unused. The children of k are 2k and 2k+1, and its parent is k>>1, so 128 slots
     * hold 127 tasks.
     */
    private ScheduledTask[] heap = new ScheduledTask[128];
    private int size = 0;

    /**
     * Adds a new task to the priority queue.
     */
    void push(ScheduledTask task) {
        // The array grows when the new size would reach its length. For example, the 128th push
        // doubles it to 256 slots.
        if (++size == heap.length) {
            ScheduledTask[] newHeap = new ScheduledTask[2*heap.length];
            System.arraycopy(heap, 0, newHeap, 0, size);
            heap = newHeap;
        }
        heap[size] = task;
        fixUp(size);
    }

    /**
     * Returns the task to fire the soonest.
     */
    ScheduledTask peek() {
        // Returns null when the heap is empty.
        return heap[1];
    }

    /**
     * Removes the task to be fired soonest from the queue.
     */
    void pop() {
        // Callers must check isEmpty first. With one task, this leaves an empty heap.
        heap[1] = heap[size];
        heap[size--] = null;  // Drop extra reference to prevent memory leak
        fixDown(1);
    }

    /**
     * Sets the execution time of the task at element [1] and moves it
     * down to its correct position in the heap.
     *  
     * @param nextExecutionTime the time of execution for the task.
     */
    void updateTop(long nextExecutionTime) {
        // Moving only down is enough, because the one caller always sets a time later than the
        // current one.
        heap[1].time = nextExecutionTime;
        fixDown(1);
    }

    /**
     * Returns true if the queue is empty.
     */
    boolean isEmpty() {
        return size==0;
    }

    /**
     * Removes ALL remaining tasks from the queue.
     */
    void clear() {
        for (int i=1; i<=size; i++) {
            heap[i] = null;
        }
        size = 0;
    }

    /**
     * Restores the heap order assuming it holds except possibly for the
     * node indexed by k, which may have an earlier execution time than its
     * parent. Swaps the task with its parent until the parent's execution
     * time is not later than its own or the root is reached.
     */
    private void fixUp(int k) {
        while (k > 1) {
            int j = k >> 1;
            // Equal times are not swapped, so a new task stays below an earlier one with the same
            // time.
            if (heap[j].time <= heap[k].time)
                break;
            ScheduledTask tmp = heap[j]; heap[j] = heap[k]; heap[k] = tmp;
            k = j;
        }
    }

    /**
     * Restores the heap order in the subtree rooted at k, assuming it holds
     * except possibly for node k itself, which may have a later execution
     * time than its children. Swaps the element at index k with its earlier
     * child, then moves down a level, until the order holds.
     */
    private void fixDown(int k) {
        int j;
        while ((j = k << 1) <= size) {
            if (j < size && heap[j].time > heap[j+1].time)
                j++; // j indexes smaller child
            if (heap[k].time <= heap[j].time)
                break;
            ScheduledTask tmp = heap[j];  heap[j] = heap[k]; heap[k] = tmp;
            k = j;
        }
    }
}
