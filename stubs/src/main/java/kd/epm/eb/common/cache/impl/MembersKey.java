// Stand-in for the budgeting app's cell key: the cell's member numbers in the dataset's dimension
// order.
package kd.epm.eb.common.cache.impl;

import java.util.List;

public class MembersKey {

    private final List<String> numbers;

    public MembersKey(List<String> numbers) {
        this.numbers = numbers;
    }

    public String get(int index) {
        return numbers.get(index);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MembersKey && numbers.equals(((MembersKey) other).numbers);
    }

    @Override
    public int hashCode() {
        return numbers.hashCode();
    }
}
