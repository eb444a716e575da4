package core.lib.data;

/** Data fetched from the servers (the code tables come through the quote connection). */
public class NetDataSource {
}
