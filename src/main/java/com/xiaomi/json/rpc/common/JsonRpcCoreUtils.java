package com.xiaomi.json.rpc.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.xiaomi.json.rpc.RpcCore;

import java.io.IOException;
import java.util.Date;

/**
 * Static helpers for moving service components and dates through Gson; the class is not
 * instantiable.
 */
public final class JsonRpcCoreUtils {

    private JsonRpcCoreUtils(){}

    /**
     * Use a JSON object to represent a service. This corresponding {@link JsonObject} representation holds
     * the service name's package name, name, and its handle name.
     * @param component service component
     */
    public static  <T> JsonObject serviceComponentToJson(RpcCore.ServiceComponent<T> component){
        // a service component is represented by a JSON object
        JsonObject jObj = new JsonObject();
        RpcCore.ServiceName serviceName = component.getServiceName();
        // These three properties are the ones jsonToServiceComponent reads back; for a call-back
        // with an identifier, the handle name already ends in "@" and that identifier.
        jObj.addProperty("packageName" , serviceName.getPackageName());
        jObj.addProperty("name" , serviceName.getName());
        jObj.addProperty("handleName" , component.getHandleName());
        return jObj;
    }

    /**
     * Create a service component from its JSON representation. An identifier after "@" in the
     * handle name is attached to the registered component; an invalid-params error is raised
     * if neither package name, name nor handle name match.
     */
    @SuppressWarnings("unchecked")
    public static <T> RpcCore.ServiceComponent<T> jsonToServiceComponent(Class<?> clazz, JsonElement jsonElement){
        // Anything other than a JSON object, including JSON null, gives null rather than an error.
        if(!jsonElement.isJsonObject() || jsonElement.isJsonNull()){
            return null;
        }
        // A class with no registered service type is not a service, so null is returned.
        RpcCore.ServiceType.Type serviceType = RpcCore.getServiceType(clazz);
        if(serviceType == null){
            return null;
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        // A missing "handleName" key makes get return null and this line throw.
        String handleName = jsonObject.get("handleName").getAsString();
        String identify = null;

        // Only a name with exactly one "@" yields an identifier. "cb@7" gives "7". "cb@" splits to
        // one part because trailing empty strings are dropped, and "a@b@c" splits to three, so
        // both leave it null.
        String[] splitName = handleName.split("@");
        if(splitName.length == 2){
            try {
                identify = splitName[1];
            } catch (NumberFormatException e){
                JsonRpcErrorCodes.throw_32602();
            }
        }
        RpcCore.ServiceComponent<T> srcComponent = RpcCore.getServiceComponent(clazz);
        // The identifier is attached only for call-back types; other types keep the registered
        // handle name.
        RpcCore.ServiceComponent<T> newComponent = JsonRpcCoreUtils.attachIdentify(srcComponent, serviceType, identify);
        RpcCore.ServiceName name = newComponent.getServiceName();
        // The error is raised only when all three fields differ; one matching field is enough to
        // accept.
        if(!jsonObject.get("packageName").getAsString().equals(name.getPackageName())
                && !jsonObject.get("name").getAsString().equals(name.getName())
                && !handleName.equals(newComponent.getHandleName())){
            JsonRpcErrorCodes.throw_32602();
        }
        return newComponent;
    }

    /**
     * If the service is a call-back and a non-empty identifier is given, returns a copy of the
     * component whose handle name has "@" and the identifier appended; otherwise the raw component.
     */
    public static <T> RpcCore.ServiceComponent<T> attachIdentify(RpcCore.ServiceComponent<T> rawComponent,
                                                     RpcCore.ServiceType.Type type, String identify){
        // Example: handle name "h" with identifier "42" becomes "h@42"; the service name and
        // interfaces are passed to the new component unchanged.
        if (type == RpcCore.ServiceType.Type.CALLBACK && identify != null && !identify.isEmpty()) {
            String newHandleName = rawComponent.getHandleName() + "@" + identify;
            return new RpcCore.ServiceComponent<>(rawComponent.getServiceName(), newHandleName , rawComponent.getServiceInterfaces());
        }
        return rawComponent;
    }
    /**
     * Dates travel as epoch milliseconds, so new Date(1500) is written as 1500 and read back
     * equal; JSON null maps to a null Date in both directions.
     */
    public static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date value) throws IOException {
                        if (value == null)
                            out.nullValue();
                        else
                            out.value(value.getTime());
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        // A non-numeric token throws here, because nextLong requires a number.
                        return new Date(in.nextLong());
                    }
                }).create();
    }
}
