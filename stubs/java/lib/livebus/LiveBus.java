package lib.livebus;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the LiveBus event library (not served by a registry): one sticky LiveData channel
 * per tag. post() may be called from any thread; every value is set on the main thread in order,
 * so none is coalesced. A new observer gets the channel's last value first.
 */
public final class LiveBus {

    private static final LiveBus INSTANCE = new LiveBus();
    private final Map<String, Observable<?>> channels = new HashMap<>();

    public static LiveBus get() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Observable<T> with(String tag, Class<T> type) {
        Observable<?> o = channels.get(tag);
        if (o == null) {
            o = new Observable<T>();
            channels.put(tag, o);
        }
        return (Observable<T>) o;
    }

    public static class Observable<T> {

        private final MutableLiveData<T> data = new MutableLiveData<>();

        public void post(T value) {
            new Handler(Looper.getMainLooper()).post(() -> data.setValue(value));
        }

        public void observeStickyForever(Observer<T> observer) {
            data.observeForever(observer);
        }
    }
}
