/*
 * Keeps the map fragment's toplists by id and its Rx subscriptions, and clear drops both together.
 * Toplists guards its SparseArray by locking on the array itself. Each put and each effective
 * remove is announced on a serialized subject, and subscribers see it on the main thread through
 * changes(). Clearing the toplists emits no change event.
 */
package app.subscriptions;

import java.util.ArrayList;
import java.util.List;

import android.util.SparseArray;

import app.events.RankedItem;
import app.lists.ListChangeEvent;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * What the map fragment keeps while it lives: the toplists by id and the Rx subscriptions.
 */
public class SubscriptionBag {
    public final Toplists toplists = new Toplists();
    public final CompositeDisposable disposables = new CompositeDisposable();

    public void clear() {
        toplists.clear();
        // CompositeDisposable.clear disposes the current subscriptions but leaves the container
        // usable for new ones.
        disposables.clear();
    }

    /**
     * Toplists by id. Changes come from the engine thread and reach subscribers on the main thread.
     */
    public static class Toplists {
        private final SparseArray<RankedItem> items = new SparseArray<>();
        /**
         * toSerialized lets onNext be called from several threads while still delivering one event
         * at a time.
         */
        private final Subject<ListChangeEvent> changes = PublishSubject.<ListChangeEvent>create().toSerialized();

        public void put(int id, RankedItem item) {
            synchronized (items) {
                items.put(id, item);
            }
            // Emitted outside the lock, so subscribers never run while it is held. A put over an
            // existing id also reports ADD.
            changes.onNext(new ListChangeEvent(ListChangeEvent.Action.ADD));
        }

        public void remove(int id) {
            synchronized (items) {
                // Removing an id that is not present emits nothing.
                if (items.indexOfKey(id) < 0) return;
                items.remove(id);
            }
            changes.onNext(new ListChangeEvent(ListChangeEvent.Action.REMOVE));
        }

        public RankedItem get(int id) {
            synchronized (items) {
                return items.get(id);
            }
        }

        public List<RankedItem> getAll() {
            synchronized (items) {
                // Copied under the lock so callers can iterate without holding it. The order
                // follows the array's ascending ids.
                List<RankedItem> all = new ArrayList<>(items.size());
                for (int i = 0; i < items.size(); i++) all.add(items.valueAt(i));
                return all;
            }
        }

        public Observable<ListChangeEvent> changes() {
            return changes.observeOn(AndroidSchedulers.mainThread());
        }

        void clear() {
            synchronized (items) {
                items.clear();
            }
        }
    }
}
