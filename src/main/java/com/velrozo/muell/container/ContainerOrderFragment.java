package com.velrozo.muell.container;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ClientAdaptedEvent;
import com.velrozo.muell.container.busevents.ContainerAddedEvent;
import com.velrozo.muell.container.busevents.ContainerDeletedEvent;
import com.velrozo.muell.container.busevents.ContainerLoadedEvent;
import com.velrozo.muell.datatypes.container.Client;
import com.velrozo.muell.datatypes.container.ContainerModel;
import com.velrozo.muell.datatypes.container.ContainerTypesModel;
import com.velrozo.muell.helper.InternetHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

/**
 * The container order on the main screen: the town's container types, the chosen containers, the
 * client and the delivery client. Its state lives in the fields, the views are rebuilt from them.
 */
public class ContainerOrderFragment extends Fragment {

    private final EventBus bus = EventBus.getDefault();

    private ArrayList<ContainerTypesModel> containerTypes;
    private final ArrayList<ContainerModel> order = new ArrayList<>();
    private Client client;
    private Client deliveryClient;

    public ContainerOrderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, so events posted by the detail screens on top
        // of the main screen arrive as well.
        bus.register(this);
        InternetHelper.loadContainers(requireContext());
    }

    @Override
    public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.client).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editClient(false);
            }
        });
        view.findViewById(R.id.deliveryClient).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editClient(true);
            }
        });
        showContainerTypes();
        showOrder();
        showClients();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContainerLoaded(ContainerLoadedEvent event) {
        if (event.getModel() == null) {
            return;
        }
        containerTypes = event.getModel().container_types;
        showContainerTypes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContainerAdded(ContainerAddedEvent event) {
        order.add(containerTypes.get(event.getTypeIndex()).getContainers().get(event.getContainerIndex()));
        showOrder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContainerDeleted(ContainerDeletedEvent event) {
        order.remove(event.getSelectionIndex());
        showOrder();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientAdapted(ClientAdaptedEvent event) {
        if (event.isDeliveryClient()) {
            deliveryClient = event.getClient();
        } else {
            client = event.getClient();
        }
        showClients();
    }

    private void showContainerTypes() {
        final LinearLayout layout = getView() == null ? null : (LinearLayout) getView().findViewById(R.id.containerTypes);
        if (layout == null || containerTypes == null) {
            return;
        }
        layout.removeAllViews();
        for (int i = 0; i < containerTypes.size(); i++) {
            final TextView typeView = addText(layout, containerTypes.get(i).getName());
            typeView.setTypeface(typeView.getTypeface(), Typeface.BOLD);
            for (int j = 0; j < containerTypes.get(i).getContainers().size(); j++) {
                final int typeIndex = i;
                final int containerIndex = j;
                addText(layout, containerTypes.get(i).getContainers().get(j).getName())
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ContainerDetailsActivity.class);
                                intent.putParcelableArrayListExtra(ContainerDetailsActivity.EXTRA_CONTAINER_TYPES, containerTypes);
                                intent.putExtra(ContainerDetailsActivity.EXTRA_SELECTED_CONTAINER_TYPE_INDEX, typeIndex);
                                intent.putExtra(ContainerDetailsActivity.EXTRA_SELECTED_CONTAINER_INDEX, containerIndex);
                                startActivity(intent);
                            }
                        });
            }
        }
    }

    private void showOrder() {
        final LinearLayout layout = getView() == null ? null : (LinearLayout) getView().findViewById(R.id.order);
        if (layout == null) {
            return;
        }
        layout.removeAllViews();
        for (int i = 0; i < order.size(); i++) {
            final int selectionIndex = i;
            addText(layout, order.get(i).getName()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ContainerDetailsDeleteActivity.class);
                    intent.putExtra(ContainerDetailsDeleteActivity.EXTRA_CONTAINER, order.get(selectionIndex));
                    intent.putExtra(ContainerDetailsDeleteActivity.EXTRA_CONTAINER_SELECTION_INDEX, selectionIndex);
                    startActivity(intent);
                }
            });
        }
    }

    private void showClients() {
        if (getView() == null) {
            return;
        }
        ((TextView) getView().findViewById(R.id.client)).setText(
                getString(R.string.container_client) + ": " + clientText(client));
        ((TextView) getView().findViewById(R.id.deliveryClient)).setText(
                getString(R.string.delivery_address) + ": " + clientText(deliveryClient));
    }

    private String clientText(Client c) {
        return c == null ? getString(R.string.container_not_set) : c.getName() + ", " + c.getStreet();
    }

    private void editClient(boolean delivery) {
        Intent intent = new Intent(getActivity(), ContainerClientActivity.class);
        intent.putExtra(ContainerClientActivity.EXTRA_CLIENT, client);
        if (delivery) {
            intent.putExtra(ContainerClientActivity.EXTRA_DELIVERY_CLIENT, deliveryClient);
            intent.putExtra(ContainerClientActivity.EXTRA_EDIT_DELIVERY_CLIENT, true);
        }
        startActivity(intent);
    }

    private TextView addText(LinearLayout layout, String text) {
        final TextView view = new TextView(getActivity());
        view.setText(text);
        view.setPadding(0, 8, 0, 8);
        layout.addView(view);
        return view;
    }
}
