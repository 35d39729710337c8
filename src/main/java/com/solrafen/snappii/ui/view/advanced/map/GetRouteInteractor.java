/*
 * Loads stored location records for a set of session ids from a DynamoDB table and turns each
 * session's records into a route of map coordinates. load reads the table with a filter that
 * matches any of the requested session ids. getItemsBySession converts each returned attribute map
 * into a DatasourceItem and groups the items by their sessionId. buildObservable turns each group
 * into a LatLng array and emits one RouteResponse per session. The blocking table read and the
 * conversion are subscribed on the job scheduler that the base class provides.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.DynamoDbHelper;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;

class GetRouteInteractor extends Interactor<RouteRequest, RouteResponse> {

    public GetRouteInteractor(Scheduler jobScheduler, Scheduler uiScheduler) {
        super(jobScheduler, uiScheduler);
    }

    @Override
    protected Observable<RouteResponse> buildObservable(final RouteRequest routeRequest) {
        return getItemsBySession(routeRequest)
                .subscribeOn(getJobScheduler())
                .flatMap(new Func1<Map<String, List<DatasourceItem>>, Observable<List<RouteResponse>>>() {
                    @Override
                    public Observable<List<RouteResponse>> call(Map<String, List<DatasourceItem>> items) {
                        List<RouteResponse> responses = new ArrayList<>();
                        for (String sessionId : items.keySet()) {
                            List<DatasourceItem> datasourceItems = items.get(sessionId);
                            final int size = datasourceItems.size();
                            // The array has one slot per stored item, in the order the table read
                            // returned them. An item whose latitude or longitude text is empty
                            // leaves its slot null rather than shrinking the array.
                            LatLng[] route = new LatLng[size];
                            for (int i = 0; i < size; i++) {
                                DatasourceItem item = datasourceItems.get(i);
                                String textLat = item.getValues().get("latitude").getTextValue();
                                String textLng = item.getValues().get("longitude").getTextValue();
                                if (!textLat.isEmpty() && !textLng.isEmpty()) {
                                    // Coordinates are stored as text, so they are parsed here.
                                    // Text that is not a number makes parseDouble throw, which
                                    // ends the stream with an error.
                                    LatLng location = new LatLng(Double.parseDouble(textLat), Double.parseDouble(textLng));
                                    route[i] = location;
                                }
                            }
                            if (route.length > 0) {
                                RouteResponse routeResponse = new RouteResponse(route, sessionId);
                                responses.add(routeResponse);
                            }
                        }
                        return Observable.just(responses);
                    }
                })
                .flatMap(new Func1<List<RouteResponse>, Observable<RouteResponse>>() {
                    @Override
                    public Observable<RouteResponse> call(List<RouteResponse> responses) {
                        return Observable.from(responses);
                    }
                });
    }

    private Observable<List<Map<String, AttributeValue>>> load(final RouteRequest routeRequest) {
        // Runs the whole read when subscribed. It either emits the one result list and completes,
        // or passes any exception to onError instead.
        return Observable.create(new Observable.OnSubscribe<List<Map<String, AttributeValue>>>() {
            @Override
            public void call(Subscriber<? super List<Map<String, AttributeValue>>> subscriber) {
                try {
                    Map<String, AttributeValue> expressionAttributeValues = new HashMap<>();
                    String filterExpression = "";
                    int index = 0;
                    String tableName = routeRequest.getTableName();
                    Iterable<String> sessionIdIterable = routeRequest.getSessionIdIterable();
                    for (String sessionId : sessionIdIterable) {
                        AttributeValue value = DynamoDbHelper.attributeFromObject(sessionId);
                        String key = ":val" + index;
                        if (index > 0) filterExpression += " OR ";
                        // For three ids this builds the expression sessionId = :val0 OR sessionId
                        // = :val1 OR sessionId = :val2, with each placeholder mapped to its id in
                        // expressionAttributeValues. An empty iterable leaves both the expression
                        // and the map empty.
                        filterExpression += "sessionId = " + key;
                        expressionAttributeValues.put(key, value);
                        index++;
                    }
                    List<Map<String, AttributeValue>> dynamoItems = AwsWrapper.get().selectAllFromDynamo(tableName, filterExpression, expressionAttributeValues);
                    subscriber.onNext(dynamoItems);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    private Observable<Map<String, List<DatasourceItem>>> getItemsBySession(RouteRequest routeRequest) {
        return load(routeRequest)
                .subscribeOn(getJobScheduler())
                .flatMap(new Func1<List<Map<String, AttributeValue>>, Observable<Map<String, List<DatasourceItem>>>>() {
                    @Override
                    public Observable<Map<String, List<DatasourceItem>>> call(List<Map<String, AttributeValue>> dynamoItems) {
                        Map<String, List<DatasourceItem>> selectResult = new HashMap<>();
                        for (Map<String, AttributeValue> itemAttributeMap : dynamoItems) {
                            Map<String, SValue> valuesMap = new HashMap<>(itemAttributeMap.size());
                            // Items without a sessionId attribute keep the empty string and are
                            // grouped together under that key.
                            String id = "";
                            for (Map.Entry<String, AttributeValue> itemAttribute : itemAttributeMap.entrySet()) {
                                String key = itemAttribute.getKey();
                                String value = DynamoDbHelper.stringFromAttribute(itemAttribute.getValue());
                                if ("sessionId".equals(key)) {
                                    id = value;
                                }
                                // Every attribute, including sessionId, is kept in the item as
                                // text, so later lookups such as latitude read string values.
                                SValue sValue = new SValue(key);
                                sValue.setTextValue(value);
                                valuesMap.put(key, sValue);
                            }
                            // A group is created on first use and then given an item, so each list
                            // in the result holds at least one item.
                            List<DatasourceItem> result = selectResult.get(id);
                            if (result == null) {
                                result = new ArrayList<>();
                                selectResult.put(id, result);
                            }
                            DatasourceItem dsItem = new DatasourceItem();
                            dsItem.setValues(valuesMap);
                            result.add(dsItem);
                        }
                        return Observable.just(selectResult);
                    }
                });
    }

}
