/**
 * Which level owns each image slot, and how large a buffer each level's image file needs.
 */
final class LevelTable
{
   /** For each of the 63 image slots, the level that owns it (0 = every level). Slot 1 is level 1's. */
   static byte[] levelIds =
   {
      0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
   };

   /** Per level, the read buffer: at least the largest image in /i0 and /i1. */
   static int[] levelSizes = { 431, 104 };
}
