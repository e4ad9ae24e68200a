/*
 * An ArrayList of talk message models in which add, addAll, clear, get, remove and size are
 * overridden only to lock on the list itself, so those calls from different threads run one at a
 * time. Iteration, set, contains and the other inherited methods take no lock unless the caller
 * synchronizes on the list itself.
 */
package jp.elbeza.ccnmsg.activity.talk;

import java.util.ArrayList;
import java.util.Collection;

import jp.elbeza.ccnmsg.service.talk.TalkModels;

public class MessageList extends ArrayList<TalkModels.TalkMessageModel> {

    @Override
    public synchronized void add(int location, TalkModels.TalkMessageModel object) {
        super.add(location, object);
    }

    @Override
    public synchronized boolean add(TalkModels.TalkMessageModel object) {
        return super.add(object);
    }

    @Override
    public synchronized boolean addAll(Collection<? extends TalkModels.TalkMessageModel> collection) {
        return super.addAll(collection);
    }

    @Override
    public synchronized boolean addAll(int location, Collection<? extends TalkModels.TalkMessageModel> collection) {
        return super.addAll(location, collection);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized TalkModels.TalkMessageModel get(int location) {
        return super.get(location);
    }

    @Override
    public synchronized TalkModels.TalkMessageModel remove(int location) {
        return super.remove(location);
    }

    @Override
    public synchronized boolean remove(Object object) {
        return super.remove(object);
    }

    /**
     * Each call takes the lock separately, so a size read followed by get can see the list change
     * between the two calls.
     */
    @Override
    public synchronized int size() {
        return super.size();
    }
}
