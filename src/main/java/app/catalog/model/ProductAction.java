package app.catalog.model;

/** Named by the models; no member of it is used. */
public class ProductAction {
}
