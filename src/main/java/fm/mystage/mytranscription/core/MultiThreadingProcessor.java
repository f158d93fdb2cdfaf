/*
 * Runs a batch of tasks in parallel, one thread per task, and returns their results in the same
 * order as the input list. Each Task is wrapped in a FutureTask and submitted to a fixed pool. The
 * caller then blocks on each future in index order, so the call returns only after every task has
 * finished, or when the first failing task in list order throws.
 */
package fm.mystage.mytranscription.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class MultiThreadingProcessor<T> {
    public List<T> execute(List<Task<T>> tasks) throws InterruptedException, ExecutionException {
        List<T> results = new ArrayList<>();

        // The pool size equals the task count, so an empty list makes newFixedThreadPool throw
        // IllegalArgumentException.
        int threads = tasks.size();
        List<FutureTask<T>> futureTaskList = Collections.synchronizedList(new ArrayList<>());
        ExecutorService executor = Executors.newFixedThreadPool(threads);

        for (Task<T> task : tasks) {
            // The Callable adapter lets FutureTask capture either the task's return value or the
            // exception it throws, for get() to return or rethrow later.
            Callable<T> callable = new Callable<T>() {
                @Override
                public T call() {
                    return task.run();
                }
            };

            FutureTask<T> futureTask = new FutureTask<>(callable);
            futureTaskList.add(futureTask);
            executor.execute(futureTask);
        }

        // The submitted tasks still run; the threads end once they finish, even if one throws.
        executor.shutdown();

        // Results are collected by list index, not by finishing order: if task 1 finishes before
        // task 0, its result still lands second.
        for (int i = 0; i < threads; i++) {
            if (futureTaskList.size() >= i) {
                // Blocks until task i finishes; if a task throws, its ExecutionException
                // propagates.
                results.add(futureTaskList.get(i).get());
            }
        }

        return results;
    }

    @FunctionalInterface
    public interface Task<T> {
        T run();
    }
}
