package app.linkage;

// The body of a request JsonHttpClient sends: a subclass's fields marked @Expose are written as JSON.
public class RequestData {
}
