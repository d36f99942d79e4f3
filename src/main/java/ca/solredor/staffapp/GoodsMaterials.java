/*
 * Pairs a goods name with a JSON object of its materials; both are set in the constructor and only
 * read through the getters.
 */
package ca.solredor.staffapp;

import org.json.JSONObject;

public class GoodsMaterials {
    private String Goods;
    private JSONObject materials;

    public GoodsMaterials(String goods, JSONObject materials)
    {
        this.Goods = goods;
        this.materials = materials;
    }

    public String getGoods()
    {
        return this.Goods;
    }

    public JSONObject getMaterials()
    {
        return this.materials;
    }
}
