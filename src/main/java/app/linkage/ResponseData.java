package app.linkage;

// The answer JsonHttpClient reads: a subclass's fields marked @Expose are filled from the JSON.
public class ResponseData {
}
