/*
 * Fixed-size bit set packed 32 bits per int, with bit i held in word i >> 5 at position i & 31.
 * Callers can toggle single bits, overwrite whole words, XOR another array in place, copy it, and
 * print it.
 */
package com.obnevo.worldpuzzlenmc.support;

/**
 * Fixed-size array of bits packed into ints.
 */
public final class BitArray {

    /**
     * Number of bits.
     */
    public int size;
    /**
     * Bits, 32 per word.
     */
    public int[] words;

    private static int[] allocateWords(int size){
        // Rounds up to whole words, so size 33 gives (33 + 31) >> 5 = 2 words and size 0 gives
        // none.
        return new int[(size + 31) >> 5];
    }

    public BitArray(int size){
        this.size = size;
        words = allocateWords(size);
    }

    public BitArray(){
        size = 0;
        // Keeps one word even at size zero.
        words = new int[1];
    }

    public BitArray copy(){
        final BitArray clone = new BitArray();
        clone.words = words.clone();
        clone.size = size;
        return clone;
    }

    public void flip(int id){
        // Toggles bit id & 31 of word id >> 5, so id 37 flips bit 5 of word 1.
        words[id >> 5] ^= (1 << (id & 31));
    }

    public void setWord(int id, int value){
        words[id >> 5] = value;
    }

    @Override
    public String toString(){
        StringBuffer sb = new StringBuffer(size);
        // Highest bit first, 'X' for set and 'O' for clear.
        for(int i= size-1;i >= 0;i--) sb.append((isSet(i) ? 'X' : 'O'));
        return sb.toString();
    }

    public void xor(BitArray array){
        // Compares word counts only, so sizes 33 and 64 both pass.
        if(words.length != array.words.length) throw new IllegalArgumentException("Sizes don't match");
        for(int i=0;i<words.length;i++) words[i] ^= array.words[i];
    }

    public boolean isSet(int id){
        int mask = 1 << (id & 31);
        return (words[id >> 5] & mask) != 0;
    }
}
