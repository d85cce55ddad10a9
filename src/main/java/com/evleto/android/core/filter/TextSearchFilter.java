/*
 * Matches a product against a search query. The query is stripped of diacritics and lowercased
 * once, at construction. Each test joins the product name with the descriptions of its tags,
 * resolved through an optional registry, into one space-separated text. It then requires every
 * query word to be the prefix of some word in that text.
 */
package com.evleto.android.core.filter;

import com.evleto.android.core.model.Product;
import com.evleto.android.core.model.Tag;
import com.evleto.android.core.model.TagRegistry;
import com.evleto.android.core.utils.CoreUtils;

public class TextSearchFilter implements Predicate<Product> {
    private TagRegistry lookup;
    private String query;

    public TextSearchFilter(String query) {
        // Normalising here means each test only has to normalise the product text. The lookup
        // stays null until setLookup is called.
        this.query = CoreUtils.stripDiacritics(query).toLowerCase();
    }

    public void setLookup(TagRegistry lookup) {
        this.lookup = lookup;
    }

    @Override
    public boolean test(Product obj) {
        StringBuilder toTest = new StringBuilder();
        toTest.append(obj.getName()).append(" ");
        // Without a registry, tags are ignored and only the name is searched. Tags whose key the
        // registry doesn't resolve add nothing.
        if (lookup != null && obj.getTags() != null) {
            for (Tag key : obj.getTags()) {
                Tag value = lookup.getTag(key.getKey());
                if (value != null) {
                    toTest.append(value.getDescription()).append(" ");
                }
            }
        }

        String[] terms = CoreUtils.stripDiacritics(toTest.toString().toLowerCase()).split(" ");
        String[] tokens = query.split(" ");
        boolean ret = true;
        if (tokens.length == 1) {
            // single term, partial match
            ret = containsPrefix(tokens[0], terms);
        } else if (tokens.length > 1) {
            // two or more terms, all terms must be found.
            for (String token : tokens) {
                // Every token is checked, but the result stays false once any token misses, e.g.
                // "pi ma" matches "pizza margherita" while "pi xx" does not.
                ret &= containsPrefix(token, terms);
            }
        }

        return ret;
    }

    private boolean containsPrefix(String token, String[] terms) {
        boolean ret = false;

        for (String term : terms) {
            if (term.startsWith(token)) {
                // term found
                ret = true;
                break;
            }
        }

        return ret;
    }
}
