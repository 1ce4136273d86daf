/*
 * Holds one connection-state reading, a connection label and a time. It serializes to JSON under
 * the keys "connection" and "time", and PARSER rebuilds it from that JSON. The label serves as the
 * tracking key, while the time can be restamped.
 */
package app.session.network.connection;

import app.json.schema.JsonMapper;
import app.json.schema.JsonSerializable;
import app.view.visibility.TrackedItem;

import kotlin.jvm.internal.Intrinsics;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接状态事件
 */
public final class ConnectionEvent extends TrackedItem implements JsonSerializable {
    
    public static final Deserializer PARSER = new Deserializer();

    public final String connection;
    /**
     * Not final, so setTime can restamp the event after creation.
     */
    public long time;

    public ConnectionEvent(String connection, long time) {
        this.connection = connection;
        this.time = time;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
      /*{
        time
        connection
      }*/
        JSONObject json = new JSONObject();
        json.put("connection", this.connection);
        json.put("time", this.time);
        return json;
    }

    /**
     * Stamps the event with the given time.
     */
    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public Object getKey() {
        // Only the label forms the key, so events with the same label but different times share a
        // key even though equals tells them apart.
        return this.connection;
    }

    @Override
    public boolean equals(Object other) {
     /**
      *this.connection == other.connection && this.time == other.time
      */
        if (this != other) {
            if (other instanceof ConnectionEvent) {
                ConnectionEvent that = (ConnectionEvent) other;
                if (Intrinsics.areEqual(this.connection, that.connection) && this.time == that.time) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String conn = this.connection;
        // A null connection hashes as 0; this combines the same two fields that equals compares.
        int hash = conn != null ? conn.hashCode() : 0;
        return hash * 31 + Long.hashCode(this.time);
    }

    @SneakyThrows
    @Override
    public String toString() {
        // Pretty-prints the JSON with an indent of 4 spaces.
        String s = toJson().toString(4);
        return s != null ? s : "undefined";
    }

    /**
     * ConnectionEvent 的反序列化
     */
    public static final class Deserializer implements JsonMapper<ConnectionEvent> {
        /**
         * The constructor is private, so PARSER is the shared instance.
         */
        private Deserializer() {
        }


        @Override
        public ConnectionEvent parse(JSONObject jsonObject) throws JSONException {
            // getString and getLong throw JSONException when a key is missing or has the wrong
            // type, so a partial object is never built.
            String connection = jsonObject.getString("connection");
            long time = jsonObject.getLong("time");
            return new ConnectionEvent(connection, time);
        }
    }


}
