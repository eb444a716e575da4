/*
 * Keeps a per-market table of securities in a Realm database file and answers name searches from
 * it. An update first deletes every stored row of the response's market in one async transaction.
 * Only from that transaction's success or error callback does it start a second async transaction
 * that inserts the new rows, so the two never overlap. The realm field is shared by updates and
 * queries: each operation opens an instance into it and closes it through closeRealm, which also
 * clears every subscription added so far. After an insert, and when an update carries no rows, the
 * market's in-memory caches are reset.
 */
package app.oblatra;

import android.text.TextUtils;
import android.util.SparseArray;

import app.market.cache.KcbCache;
import app.market.cache.MarketDataCache;

import com.sellalia.common.app.QlMobileApp;
import com.sellalia.common.bean.OblaTraItem;
import com.sellalia.common.bean.OblaTraRealmItem;
import com.sellalia.common.bean.OblaTraResp;
import com.sellalia.common.bean.StockInfo;
import com.sellalia.utils.CacheStore;
import com.sellalia.utils.Logger;
import com.sellalia.utils.NameIndexUtils;
import com.sellalia.utils.TimeUtils;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import org.reactivestreams.Publisher;

import java.util.ArrayList;
import java.util.List;

/**
 * 证券代码表缓存类
 */
public class OblaTraCache implements OblaTraRepository {

    private static final String TAG = "h";

    /**
     * Shared by updateOblaTra, insertOblaTra and queryStockFuzzy, and each of them overwrites it
     * with a new instance, so the callbacks close whatever instance the field holds when they run.
     */
    private Realm realm;
    /**
     * Created lazily by addDisposable and null until the first query adds a subscription, which is
     * why disposeSubscription checks for null.
     */
    private CompositeDisposable compositeDisposable;

    public OblaTraCache() {
        //初始化Realm数据库
        RealmConfiguration.Builder configuration = new RealmConfiguration.Builder();
        configuration.b();
        configuration.a("qlRealm.realm");
        Realm.c(configuration.a());
    }

    /**
     * 更新证券代码表
     *
     * @param resp 证券代码表数据
     */
    @Override
    public void updateOblaTra(final OblaTraResp resp) {
        // An empty list only resets the market's caches: stored rows are kept and no md5 flag is
        // saved.
        if (resp.mDictList.size() == 0){
            clearMarketCache(resp.market);
            return;
        }
        //删除数据
        realm = Realm.getDefaultInstance();
        // The insert follows whether the delete succeeds or fails, and it is started from inside
        // the callback, so it never begins before the delete transaction has ended.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<OblaTraRealmItem> results = realm.where(OblaTraRealmItem.class).a("market",resp.market).a();
                Logger.info(TAG,"删除的市场--->market:" + resp.market + " ，个数：" + results.size());
                for (OblaTraRealmItem item : results){
                    item.deleteFromRealm();
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // The realm field must be closed before insertOblaTra runs. insertOblaTra
                // overwrites the field with a new instance, so closing afterwards would close the
                // instance the insert transaction is using.
                Logger.info(TAG,"delete onSuccess");
                //关闭Realm
                closeRealm(realm);

                //再插入数据
                insertOblaTra(resp);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Logger.info(TAG,"delete onError");
                closeRealm(realm);

                insertOblaTra(resp);
            }
        });
    }

    /**
     * Turns each dictionary entry into a stored row inside one async transaction, reading the two
     * sort tables once per transaction rather than once per item. Only success saves resp.md5Flag
     * for the market, so a failed insert never calls setMd5Flag. Both outcomes reset the market
     * caches and close the field's instance.
     */
    public void insertOblaTra(final OblaTraResp resp) {
        //添加
        realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                SparseArray<Integer> marketSortTypeArr = loadSortOrder("markets");
                SparseArray<Integer> typeSortTypeArr = loadSortOrder("types");
                for (OblaTraItem item : resp.mDictList) {
                    OblaTraRealmItem oblaTraRealmItem = new OblaTraRealmItem();
                    // The key is the code followed by the market number, e.g. zqdm "600000" and
                    // market 1 give "6000001".
                    oblaTraRealmItem.realmSet$primaryKey(item.zqdm + item.market);
                    oblaTraRealmItem.realmSet$market(item.market);
                    oblaTraRealmItem.realmSet$zqdm(item.zqdm);
                    oblaTraRealmItem.realmSet$zj_realzqmc(item.zj_realZqdm);
                    oblaTraRealmItem.realmSet$subMatter(item.subMatter);
                    oblaTraRealmItem.realmSet$zqlb(item.zqlb);
                    oblaTraRealmItem.realmSet$subMatter_dm(item.subMatter_dm);
                    oblaTraRealmItem.realmSet$zqmc(item.zqmc);
                    oblaTraRealmItem.realmSet$sortFlag(getMarketSortFlag(item, marketSortTypeArr));
                    oblaTraRealmItem.realmSet$zqlbSortFlag(getZqlbSortFlag(item, typeSortTypeArr));
                    // Market 23 takes its search index from zj_realZqdm instead of the name; when
                    // the chosen source is empty, mcIndex is left unset.
                    if (!TextUtils.isEmpty(item.zqmc) && item.market != 23) {
                        oblaTraRealmItem.realmSet$mcIndex(NameIndexUtils.getIndex(item.zqmc));
                    } else if (item.market == 23 && !TextUtils.isEmpty(item.zj_realZqdm)) {
                        oblaTraRealmItem.realmSet$mcIndex(NameIndexUtils.getIndex(item.zj_realZqdm));
                    }
                    realm.a(oblaTraRealmItem);
                }
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Logger.info(TAG,"md5show: cachemd5Flag = " + resp.market + "-" + resp.md5Flag);
                QlMobileApp.getInstance().getDataManager().setMd5Flag(resp.market,resp.md5Flag);
                Logger.info(TAG,"onSuccess--->market:" + resp.market + " 时间:" + TimeUtils.getCurrentTime());
                clearMarketCache(resp.market);
                //关闭Realm
                closeRealm(realm);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Logger.info(TAG,"onError--->market:" + resp.market + " 时间:" + TimeUtils.getCurrentTime());
                Logger.error(TAG, "onError: " + error.toString());
                clearMarketCache(resp.market);
                //关闭Realm
                closeRealm(realm);
            }
        });
    }

    /**
     * 证券类别不在配置的排序中时排在最后(127)
     */
    private int getZqlbSortFlag(OblaTraItem item, SparseArray<Integer> zqlbSortArr) {
        // SparseArray.get returns null for an absent key, so with types "3,1" zqlb 1 gives 1 and
        // zqlb 5 gives 127.
        Integer integer = zqlbSortArr.get(item.zqlb);
        return integer != null ? integer : 0x7f;
    }

    /**
     * 取消已加入的订阅
     */
    private void disposeSubscription() {
        // Clearing disposes every added subscription but keeps the container usable for later
        // adds.
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    /**
     * 按市场重置对应的本地缓存
     */
    private void clearMarketCache(int marketNo) {
        // Market 1 also blanks the stored kcb_sha1 value before resetting its cache; markets other
        // than 1 and 2 have nothing to reset.
        if (marketNo == 1) {
            CacheStore.getInstance(QlMobileApp.getInstance().getContext()).putString("kcb_sha1", "");
            KcbCache.getInstance().reset();
        } else if (marketNo == 2) {
            MarketDataCache.getInstance().reset();
        }
    }

    /**
     * 从配置文件读取逗号分隔的排序列表，值对应其在列表中的位置
     */
    private SparseArray<Integer> loadSortOrder(String key) {
        // Example: "2,1,,5" maps 2 to 0, 1 to 1 and 5 to 2. Empty entries are skipped without
        // advancing the position, a repeated code keeps its last position, and a non-numeric entry
        // makes parseInt throw NumberFormatException.
        String typeSort = QlMobileApp.getInstance().getMIniFile().getString("requestdict", key, "");
        String[] results = typeSort.split(",");
        SparseArray<Integer> sortTypeArr = new SparseArray<>();
        int index = 0;
        for (String result : results) {
            if (!TextUtils.isEmpty(result)) {
                sortTypeArr.put(Integer.parseInt(result), index);
                index++;
            }
        }
        return sortTypeArr;
    }

    /**
     * 证券类别为1时固定为100，否则按市场排序
     */
    private int getMarketSortFlag(OblaTraItem item, SparseArray<Integer> marketSortTypeArr) {
        // Category 1 gets 100 whatever its market; otherwise markets "2,1" give market 1 the value
        // 1, and an unlisted market gets 127.
        if (item.zqlb == 1) {
            return 100;
        }
        Integer integer = marketSortTypeArr.get(item.market);
        return integer != null ? integer : 0x7f;
    }

    /**
     * Filters stored rows by market and the query string, maps each to a StockInfo and collects
     * them into the returned list. Any exception is printed and swallowed, and the list then holds
     * whatever was collected before it, possibly nothing. The finally block closes the instance
     * and clears subscriptions, including the one just added.
     */
    @Override
    public List<StockInfo> queryStockFuzzy(String queryStr, int market) {
        realm = Realm.getDefaultInstance();
        final List<StockInfo> stockInfoList = new ArrayList<>();
        try {
            RealmQuery<OblaTraRealmItem> query = realm.where(OblaTraRealmItem.class).a("market", market);
            query.a("zqmc", queryStr);
            Disposable disposable = query.a().a().flatMap(new Function<RealmResults<OblaTraRealmItem>, Publisher<OblaTraRealmItem>>() {
                @Override
                public Publisher<OblaTraRealmItem> apply(RealmResults<OblaTraRealmItem> oblaTraRealmItems) {
                    return Flowable.fromIterable(oblaTraRealmItems);
                }
            }).map(new Function<OblaTraRealmItem, StockInfo>() {
                @Override
                public StockInfo apply(OblaTraRealmItem oblaTraRealmItem) {
                    StockInfo stockInfo = new StockInfo();
                    // The byte cast keeps the low eight bits, so market numbers above 127 come out
                    // negative, e.g. 200 becomes -56.
                    stockInfo.market = (byte) oblaTraRealmItem.realmGet$market();
                    // Market 23 shows zj_realzqmc as the name, matching the source insertOblaTra
                    // uses for its search index.
                    if (market == 23){
                        stockInfo.zqmc = oblaTraRealmItem.realmGet$zj_realzqmc();
                    }else {
                        stockInfo.zqmc = oblaTraRealmItem.realmGet$zqmc();
                    }
                    stockInfo.zqdm = oblaTraRealmItem.realmGet$zqdm();
                    return stockInfo;
                }
            }).subscribe(new Consumer<StockInfo>() {
                @Override
                public void accept(StockInfo stockInfo) {
                    stockInfoList.add(stockInfo);
                }
            });
            //加入disposable，用于取消订阅
            addDisposable(disposable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //关闭Realm
            closeRealm(realm);
        }

        Logger.info(TAG, "queryStockFuzzy: " + stockInfoList.size());
        return stockInfoList;
    }

    /**
     * 关闭Realm
     *
     * @param realm Realm实例
     */
    private void closeRealm(Realm realm) {
        // Subscriptions are cleared before the instance is closed.
        disposeSubscription();
        if (realm != null && !realm.t()) {
            Logger.info(TAG, "主动关闭realm");
            realm.close();
        }
    }

    private void addDisposable(Disposable disposable) {
        if (compositeDisposable == null) {
            compositeDisposable = new CompositeDisposable();
        }
        compositeDisposable.add(disposable);

    }
}
