/*
 * Builds the option-trade page from ql_fragment_trade. Two entries open ZhdcTradeRenGuActivity and
 * ZhdcTradeKTActivity, and the content frame gets an OrderCancelFragment, added only on the first
 * creation.
 */
package core.lib.ui.trade;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mszq.sjqqb.R;
import com.sellalia.zhdc.ui.activity.ZhdcTradeKTActivity;
import com.sellalia.zhdc.ui.activity.ZhdcTradeRenGuActivity;

import app.order.cancel.OrderCancelFragment;

/**
 * The option-trade page (also what QLOptionsSDK.getQLOptionsFragment hands a host app): a strip of
 * entries above the content, which holds the order cancel and change-price list.
 */
public class TradeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot stays false because the fragment manager adds the returned view to
        // container itself.
        return inflater.inflate(R.layout.ql_fragment_trade, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tv_tab_zhdc_rengu).setOnClickListener(v -> startActivity(new Intent(getActivity(), ZhdcTradeRenGuActivity.class)));
        view.findViewById(R.id.tv_tab_zhdc_kt).setOnClickListener(v -> startActivity(new Intent(getActivity(), ZhdcTradeKTActivity.class)));
        // On recreation the child fragment manager restores the OrderCancelFragment from saved
        // state, so adding it again would stack a second list in fl_trade_content.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_trade_content, new OrderCancelFragment())
                    .commit();
        }
    }
}
