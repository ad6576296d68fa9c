/*
 * Describes an IPv4 address range parsed from text such as "IpRange_a_b_c_d_m" and tests whether
 * an address lies in it. Both addresses are turned into 32-bit BitSets, masked the same way and
 * compared. Any IPv6 address is rejected with IllegalArgumentException.
 */
package com.belbelio.pm.user;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.BitSet;

class IpRange {

   private static final String PREFIX = "IpRange";
   private static final String SEPARATOR = "_";

   static boolean hasRangePrefix(String text) {
      return text.startsWith(PREFIX + SEPARATOR);
   }

   static IpRange fromString(String text) {
      if (hasRangePrefix(text)) {
         String[] t = text.split(SEPARATOR);
         if (t.length == 6){
            return new IpRange(asInetAddress(t[1] + "." + t[2] + "." + t[3] + "." + t[4]), asMask(t[5]));
         }
      }
      throw new IllegalArgumentException("ip range must have format '" + PREFIX + SEPARATOR
              + "a" + SEPARATOR + "b" + SEPARATOR + "c" + SEPARATOR + "d" + SEPARATOR + "m'");
   }

   private final InetAddress _address;
   private final int _maskBits;

   private IpRange(InetAddress address, int maskBits) {
      _address = address;
      _maskBits = maskBits;
   }

   public InetAddress getAddress() {
      return _address;
   }

   public int getMaskBits() {
      return _maskBits;
   }

   public boolean contains(InetAddress address) {
      assertValidIpv4(address);
      BitSet range = asBitSet(_address);
      BitSet ip = asBitSet(address);
      BitSet mask = getMask();
      range.and(mask);
      ip.and(mask);
      return range.equals(ip);
   }

   /**
    * Sets bits 0 to _maskBits-1 and then flips all 32 bits. The result keeps the high 32-_maskBits
    * bits: mask 0 compares every bit, and mask 32 compares none.
    */
   private BitSet getMask() {
      BitSet mask = new BitSet(32);
      mask.set(0, _maskBits);
      mask.flip(0, 32);
      return mask;
   }

   /**
    * Bit k of the set equals bit k of the address read as a big-endian 32-bit integer. The first
    * octet lands in indexes 24 to 31.
    */
   private static BitSet asBitSet(InetAddress address) {
      assertValidIpv4(address);
      BitSet result = new BitSet(32);
      byte[] bytes = address.getAddress();
      assert bytes.length == 4;
      for (int i = 0; i < 4; i++) {
         for (int j = 0; j < 8; j++) {
            result.set(32 - (i + 1) * 8 + j, ((bytes[i] >> j) & 1) == 1);
         }
      }
      return result;
   }

   private static void assertValidIpv4(InetAddress address) {
      if (address.getAddress().length != 4)
         throw new IllegalArgumentException("invalid IPv4 address: " + address.getHostAddress());
   }

   private static int asMask(String mask) {
      try {
         int result = Integer.parseInt(mask);
         if ((result < 0) || (result > 32)) { throw new IllegalArgumentException("mask must be integer between 0 and 32: " + mask); }
         return result;
      } catch (NumberFormatException e) {
         throw new IllegalArgumentException("mask must be integer: " + mask);
      }
   }

   private static InetAddress asInetAddress(String ip) {
      try {
         return InetAddress.getByName(ip);
      } catch (UnknownHostException e) {
         throw new IllegalArgumentException("invalid IPv4 address: " + ip);
      }
   }
}
